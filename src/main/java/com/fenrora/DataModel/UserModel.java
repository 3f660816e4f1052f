/*
 * User record with profile, counters and flags, plus small checks on openid, username and the
 * special bit mask.
 */
package com.fenrora.DataModel;

import android.text.TextUtils;

public class UserModel {
    public int id, avatar, status,
        level, checkin, zb, coin, exp, phonestatus, emailstatus,
        fansnum, follownum, todaynewpostexp, todaynewreplypostexp,
        registertime, checkintime, lastreplypostexptime, lastpostexptime, unreadcommunication;
    public long special;
    public String phone, email, qqopenid,
            avatarUrl, username, displayName;

    public boolean hasBindQQ() {
        return !TextUtils.isEmpty(qqopenid);
    }

    public boolean isDisciplinary() {
        // Tests only the lowest bit of special, so 3 and 1 both return true.
        return (special & 0x1) > 0;
    }

    public boolean hasUsername() {
        return !TextUtils.isEmpty(username);
    }

    /**
     * Sets a placeholder avatar path, an empty username and a fixed display name; the numbers set
     * here equal their Java defaults.
     */
    public  UserModel() {
        avatarUrl = "Content/avatar/0";
        username = "";
        displayName = "未登录";
        id = 0;
        avatar = 0;
        zb = 0;
        coin = 0;
        exp = 0;
        special = 0;
    }
}
