/*
 * Request body carrying phone, phoneCode, password, verifyCode, qqOpenId, qqAccessToken and rUid
 * strings, all null until set.
 */
package com.fenrora.API;

public class RequestRegisterDoneModel
{
    public String phone;
    public String phoneCode;
    public String password;
    public String verifyCode;
    public String qqOpenId;
    public String qqAccessToken;
    public String rUid;

}
