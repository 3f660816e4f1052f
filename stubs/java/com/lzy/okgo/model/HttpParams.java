// Stands in for OkGo's request parameters (a small replacement written from the app's calls): the
// form fields and the files of a request, in the order they were put.
package com.lzy.okgo.model;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpParams {
    public final Map<String, String> fields = new LinkedHashMap<>();
    public final Map<String, File> files = new LinkedHashMap<>();

    public void put(String key, String value) {
        fields.put(key, value);
    }
}
