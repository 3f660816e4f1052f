// Stands in for OkGo's request parameters (a small replacement written from the app's calls): the
// form fields and the files of a request, in the order they were put.
package com.c.a.j;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class b_2 {
    public final Map<String, String> fields = new LinkedHashMap<>();
    public final Map<String, File> files = new LinkedHashMap<>();

    public void a(String key, String value) {
        fields.put(key, value);
    }
}
