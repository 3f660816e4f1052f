// Stands in for OkGo's entry point (a small replacement written from the app's calls): holds the
// application, the OkHttp client and the settings, starts GET/POST requests and cancels by tag.
package com.c.a;

import android.app.Application;
import android.content.Context;

import com.c.a.b.b_2;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public class a_2 {
    private static a_2 instance = new a_2();

    private Application context;
    private OkHttpClient client = new OkHttpClient();
    private b_2 cacheMode = b_2.DEFAULT;
    private long cacheTime = -1L;
    private int retryCount = 3;

    public static a_2 a() {
        return instance;
    }

    public static <T> com.c.a.k.a_2<T> a(String url) {
        return new com.c.a.k.a_2<>(url);
    }

    public static <T> com.c.a.k.b_2<T> b(String url) {
        return new com.c.a.k.b_2<>(url);
    }

    public a_2 a(Application application) {
        context = application;
        return this;
    }

    public Context b() {
        return context;
    }

    public a_2 a(OkHttpClient okHttpClient) {
        client = okHttpClient;
        return this;
    }

    public OkHttpClient getClient() {
        return client;
    }

    public a_2 a(b_2 mode) {
        cacheMode = mode;
        return this;
    }

    public a_2 a(long time) {
        cacheTime = time;
        return this;
    }

    public a_2 a(int count) {
        retryCount = count;
        return this;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /** Cancels every queued or running call whose request carries this tag. */
    public void a(Object tag) {
        if (tag == null) return;
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) call.cancel();
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) call.cancel();
        }
    }
}
