// Part of the stand-in for the app's backend (see StandInServer), written for tests and local runs.
package com.fenrora.standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/** A user of the stand-in server; the field names are the app's UserModel keys, plus password. */
public class User {
    public int id, avatar, status,
        level, checkin, zb, coin, exp, phonestatus, emailstatus,
        fansnum, follownum, todaynewpostexp, todaynewreplypostexp,
        registertime, checkintime, lastreplypostexptime, lastpostexptime, unreadcommunication;
    public long special;
    public String phone = "", email = "", qqopenid = "", username = "", displayName = "";
    public String password = "";
    /** The uid of the user who referred this one at registration (0: none); not sent. */
    public transient int referrer;

    /**
     * The user as the app receives it: no password, avatarUrl pointing at the avatar route, its
     * query naming the current avatar image, so that each upload gives a new address.
     */
    public JsonObject view(Gson gson) {
        JsonObject json = gson.toJsonTree(this).getAsJsonObject();
        json.remove("password");
        json.addProperty("avatarUrl", "Content/avatar/" + id + "?v=" + avatar);
        return json;
    }

    /** The signed-out user the app shows: id 0, display name 未登录. */
    public static JsonObject empty() {
        JsonObject json = new JsonObject();
        json.addProperty("id", 0);
        json.addProperty("avatar", 0);
        json.addProperty("avatarUrl", "Content/avatar/0");
        json.addProperty("username", "");
        json.addProperty("displayName", "未登录");
        return json;
    }
}
