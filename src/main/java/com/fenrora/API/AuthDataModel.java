/*
 * Response envelope whose payload holds an integer uid and key plus an auth string, with no
 * defaults set.
 */
package com.fenrora.API;

/**登录授权数据
 *
 */

public class AuthDataModel extends BasicReceiveModel<AuthDataModel.AuthData>{
    public class AuthData{
        public int uid;
        public int key;
        public String auth;
    }
}
