// Stands in for OkGo's GET request (a small replacement written from the app's calls): params go
// into the query.
package com.c.a.k;


import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;

public class a_2<T> extends com.c.a.k.a.d<T, a_2<T>> {
    public a_2(String url) {
        super(url);
    }

    @Override
    protected void build(Request.Builder builder, com.c.a.c.a_2<?> callback) {
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> field : params.fields.entrySet()) {
            urlBuilder.addQueryParameter(field.getKey(), field.getValue());
        }
        builder.url(urlBuilder.build()).get();
    }
}
