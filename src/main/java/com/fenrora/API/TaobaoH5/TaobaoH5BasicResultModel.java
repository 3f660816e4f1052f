/*
 * Generic result envelope with api, v, a ret status list and a typed data payload; success means
 * the first ret entry contains "SUCCESS::".
 */
package com.fenrora.API.TaobaoH5;

import java.util.ArrayList;

public class TaobaoH5BasicResultModel<T> {

    public String api = "";
    public String v = "";
    public ArrayList<String> ret = new ArrayList<String>();
    public T data;

    public T getData() {
        return data;
    }

    public boolean isSuccess() {
        return ret != null && ret.size() != 0 &&
                ret.get(0).contains("SUCCESS::");
    }
}
