// Stands in for OkGo's string callback (a small replacement written from the app's calls): the
// body is read as text.
package com.lzy.okgo.callback;

public abstract class StringCallback extends AbsCallback<String> {
    @Override
    public String convertResponse(okhttp3.Response response) throws Exception {
        return response.body().string();
    }
}
