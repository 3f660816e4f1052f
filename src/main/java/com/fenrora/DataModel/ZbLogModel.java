package com.fenrora.DataModel;

/**
 * Plain record with no methods: ids, amount, message and time.
 */
public class ZbLogModel {
    public int id, uid, zb;
    public String message, time;
}
