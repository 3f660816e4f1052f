// Stands in for OkGo's POST request (a small replacement written from the app's calls): params go
// in a form body, or in a multipart body when files are added.
package com.lzy.okgo.request;

import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.request.base.Request;

import java.io.File;
import java.net.URLConnection;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class PostRequest<T> extends Request<T, PostRequest<T>> {
    public PostRequest(String url) {
        super(url);
    }

    public PostRequest<T> params(String key, File file) {
        params.files.put(key, file);
        return this;
    }

    @Override
    protected void build(okhttp3.Request.Builder builder, AbsCallback<?> callback) {
        RequestBody body;
        if (params.files.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> field : params.fields.entrySet()) {
                form.add(field.getKey(), field.getValue());
            }
            body = form.build();
        } else {
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> field : params.fields.entrySet()) {
                multipart.addFormDataPart(field.getKey(), field.getValue());
            }
            for (Map.Entry<String, File> part : params.files.entrySet()) {
                String type = URLConnection.guessContentTypeFromName(part.getValue().getName());
                multipart.addFormDataPart(part.getKey(), part.getValue().getName(),
                        RequestBody.create(MediaType.parse(type != null ? type : "application/octet-stream"), part.getValue()));
            }
            body = multipart.build();
        }
        builder.url(url).post(withProgress(body, callback));
    }
}
