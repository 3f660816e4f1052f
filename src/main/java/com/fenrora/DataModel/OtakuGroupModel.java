package com.fenrora.DataModel;

/**
 * Plain record with no methods: ids, counters, parent, image, rank, status, follow flag, name and
 * description.
 */
public class OtakuGroupModel {
    public int id, num, parent, image, rank, status, follow;
    public String name, description;

}
