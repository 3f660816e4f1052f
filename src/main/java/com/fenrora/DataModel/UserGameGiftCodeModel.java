package com.fenrora.DataModel;

/**
 * Plain record with no methods: ids, the code string and its fetch time.
 */
public class UserGameGiftCodeModel {
    public int id, gid, uid;
    public String code, fetchtime;
}
