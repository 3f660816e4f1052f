// Part of the stand-in for the app's backend (see StandInServer), written for tests and local runs.
package com.fenrora.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * One POST of the app's protocol: the form field "j" holds {t, d, apiVersion, versionCode, u}; the
 * endpoint reads d and the signed-in user, then sets the answer {c, m, v, d, s, l} or a raw body.
 */
public class ApiCall {
    public final String path;
    public final JsonObject d;
    /** The user that "u" names by an open session, or null. */
    public final User user;
    public final Map<String, String> fields;
    public final Map<String, byte[]> files;

    int code = 1;
    String message = "";
    JsonElement data;
    boolean success = true;
    boolean login;
    byte[] rawBody;
    String rawType;

    ApiCall(String path, JsonObject d, User user, Map<String, String> fields, Map<String, byte[]> files) {
        this.path = path;
        this.d = d;
        this.user = user;
        this.fields = fields;
        this.files = files;
    }

    public String text(String key) {
        return d.has(key) && !d.get(key).isJsonNull() ? d.get(key).getAsString() : null;
    }

    public int number(String key) {
        return d.has(key) && !d.get(key).isJsonNull() ? d.get(key).getAsInt() : 0;
    }

    public void ok(Object payload) {
        data = payload == null ? null : StandInServer.GSON.toJsonTree(payload);
    }

    public void fail(int failCode, String failMessage) {
        success = false;
        code = failCode;
        message = failMessage;
    }

    /** False, with the answer set to "login needed" (l true), when no user is signed in. */
    public boolean requireUser() {
        if (user != null) return true;
        fail(0, "需要登录");
        login = true;
        return false;
    }

    /** Answers with these bytes instead of the JSON answer, e.g. an image. */
    public void raw(String contentType, byte[] body) {
        rawType = contentType;
        rawBody = body;
    }

    JsonObject answer() {
        JsonObject answer = new JsonObject();
        answer.addProperty("c", code);
        answer.addProperty("m", message);
        answer.addProperty("v", 1);
        if (data != null) answer.add("d", data);
        answer.addProperty("s", success);
        answer.addProperty("l", login);
        return answer;
    }
}
