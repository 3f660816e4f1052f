package com.fenrora.DataModel;

/**
 * Plain record with no methods: id, sex code and an introduction text.
 */
public class UserDetailModel {
    public int id, sex;
    public String introduce;
}
