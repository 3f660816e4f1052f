package com.fenrora.DataModel;

/**
 * Plain record with no methods: counts of total and used, image, rank and a name.
 */
public class GiftCodeGroupModel {
    public int id, total, used, image, rank;
    public String name;
}
