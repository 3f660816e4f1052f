// Stands in for OkGo's GET request (a small replacement written from the app's calls): params go
// into the query.
package com.lzy.okgo.request;

import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.request.base.Request;

import java.util.Map;

import okhttp3.HttpUrl;

public class GetRequest<T> extends Request<T, GetRequest<T>> {
    public GetRequest(String url) {
        super(url);
    }

    @Override
    protected void build(okhttp3.Request.Builder builder, AbsCallback<?> callback) {
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> field : params.fields.entrySet()) {
            urlBuilder.addQueryParameter(field.getKey(), field.getValue());
        }
        builder.url(urlBuilder.build()).get();
    }
}
