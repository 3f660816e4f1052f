/*
 * Plain request body holding the old and new password strings as public fields.
 */
package com.fenrora.API;

public class RequestChangePasswordModel
{
    public String oldPassword;
    public String newPassword;
}
