package com.fenrora.DataModel;

/**
 * Login result read from JSON into package-private fields exposed through getters.
 */
public class QQAuthModel {
    /**
     * Defaults: ret -1, so a fresh object is not logged in.
     */
    int ret = -1, expires_in = 0,
            login_cost = 0, query_authority_cost = 0, authority_cost = -1;
    String openid = null, access_token = null, pay_token = null,
            pf = null, pfKey = null, msg = null;

    public int getStatusCode() {
        return ret;
    }

    public String getOpenId() {
        return openid;
    }

    public String getAccessToken() {
        return access_token;
    }

    public String getExpiresIn() {
        // Returned as text, e.g. 7776000 becomes "7776000".
        return String.valueOf(expires_in);
    }

    /**
     * Requires both a zero status and an openid.
     */
    public boolean isLogin() {
        return ret == 0 && openid != null;
    }

    public String getMessage() {
        // Never returns null: a missing msg gives "".
        return msg != null ? msg : "";
    }
}
