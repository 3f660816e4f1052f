// Stands in for OkGo's cookie jar (a small replacement written from the app's calls): hands
// OkHttp's cookies to and from the cookie store.
package com.c.a.e;

import com.c.a.e.a.b_2;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class a_2 implements CookieJar {
    private final b_2 store;

    public a_2(b_2 store) {
        this.store = store;
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        store.save(url, cookies);
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        return store.load(url);
    }
}
