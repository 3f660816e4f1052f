/*
 * Sign-in request body with phone, password and verifyCode, plus qqOpenId and qqAccessToken.
 */
package com.fenrora.API;

public class RequestSignInModel
{
    public String phone;
    public String password;
    public String verifyCode;
    public String qqOpenId;
    public String qqAccessToken;
}
