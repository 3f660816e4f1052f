/*
 * Common response envelope whose fields are named after the keys in the server reply, while each
 * subclass picks the payload type T. The getters and setters give those one-letter keys readable
 * names.
 */
package com.fenrora.API;

public class BasicReceiveModel<T> {
    //字段名即返回数据中的键名
    private int c;//状态码
    private String m = "";//消息
    private int v;//API版本
    /**
     * Null until setData is called or the field is filled in, so callers of getData() should
     * expect null.
     */
    private T d;//数据
    private boolean s;//是否成功
    private boolean l;//是否需要登录

    public int getCode() {
        return c;
    }

    public void setCode(int code) {
        this.c = code;
    }

    public String getMessage() {
        return m;
    }

    public void setMessage(String message) {
        this.m = message;
    }

    public int getAPIVersion() {
        return v;
    }

    public void setAPIVersion(int apiVersion) {
        this.v = apiVersion;
    }

    public T getData() {
        return d;
    }

    public void setData(T data) {
        this.d = data;
    }

    public boolean isSuccess() {
        return s;
    }

    public void setSuccess(boolean success) {
        this.s = success;
    }

    /**
     * Reads the same flag that setNeedToLogin writes; the two method names differ, but both use l.
     */
    public boolean toLogin() {
        return l;
    }

    public void setNeedToLogin(boolean needToLogin) {
        this.l = needToLogin;
    }
}
