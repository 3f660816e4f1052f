/*
 * Binds BasicReceiveModel to UserResult, which carries two ints, days and exp.
 */
package com.fenrora.API;

public class UserResultModel extends BasicReceiveModel<UserResultModel.UserResult>
{
    public class UserResult
    {
        public int days;
        public int exp;
    }
}
