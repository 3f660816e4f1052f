package com.fenrora.DataModel;

/**
 * Plain record with no methods: int ids, rank, version and image, plus a name.
 */
public class ExpressionModel {
    public int id, gid, rank, version, image;
    public String name;
}
