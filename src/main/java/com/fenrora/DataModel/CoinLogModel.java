package com.fenrora.DataModel;

/**
 * Plain record with no methods: int ids, amount, type and status, plus message and two time
 * strings.
 */
public class CoinLogModel {
    public int id, uid, coin, type, status;
    public String message, starttime, endtime;
}
