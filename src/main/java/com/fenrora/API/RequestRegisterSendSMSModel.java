/*
 * Request body holding phone, password and verifyCode strings, all null until set.
 */
package com.fenrora.API;

public class RequestRegisterSendSMSModel
{
    public String phone;
    public String password;
    public String verifyCode;
}
