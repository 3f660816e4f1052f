package com.fenrora.DataModel;

/**
 * Plain record holding two int settings flags.
 */
public class UserSettingModel {
    public int hidepostindetail, hideboughtindetail;
}
