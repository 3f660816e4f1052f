// Stands in for OkGo's response (a small replacement written from the app's calls): body() is
// the converted body, null when the call failed.
package com.lzy.okgo.model;

public class Response<T> {
    private final T body;

    public Response(T body) {
        this.body = body;
    }

    public T body() {
        return body;
    }
}
