package com.fenrora.DataModel;

/**
 * Fields have no initializers: ints start at 0, time null.
 */
public class RewardModel {
    public int id, uid, cid, zb;
    public String time;
}
