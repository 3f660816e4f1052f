package com.fenrora.DataModel;

/**
 * Plain record with no methods: ids, status, expected coin and trade strings.
 */
public class UserTradeModel {
    public int id, uid, status, expectcoin;
    public String importtime, tradeid, itemid, tradeflag;
}
