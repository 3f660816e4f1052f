// Stands in for OkGo's response (a small replacement written from the app's calls): a() is the
// converted body, null when the call failed.
package com.c.a.j;

public class d<T> {
    private final T body;

    public d(T body) {
        this.body = body;
    }

    public T a() {
        return body;
    }
}
