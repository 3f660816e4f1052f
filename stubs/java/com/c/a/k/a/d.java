// Stands in for OkGo's base request (a small replacement written from the app's calls): URL,
// params, headers and tag; a(callback) starts the call through OkHttp and reports every event on
// the main thread.
package com.c.a.k.a;

import android.os.Handler;
import android.os.Looper;

import com.c.a.c.a_2;
import com.c.a.j.b_2;
import com.c.a.j.c_2;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public abstract class d<T, R extends d> {
    protected final String url;
    protected final b_2 params = new b_2();
    private final Headers.Builder headers = new Headers.Builder();
    private Object tag;

    protected d(String url) {
        this.url = url;
    }

    public b_2 b() {
        return params;
    }

    @SuppressWarnings("unchecked")
    public R a(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R a(String key, String value) {
        headers.set(key, value);
        return (R) this;
    }

    /** Gives the URL and method (with the body built from params) of the OkHttp request. */
    protected abstract void build(Request.Builder builder, a_2<?> callback);

    @SuppressWarnings("unchecked")
    public void a(a_2<?> callback) {
        final a_2<Object> events = (a_2<Object>) callback;
        events.onStart((d) this);
        Request.Builder builder = new Request.Builder().headers(headers.build()).tag(tag);
        build(builder, events);
        enqueue(com.c.a.a_2.a().getClient().newCall(builder.build()), events, 0);
    }

    private static void enqueue(Call call, final a_2<Object> events, final int retried) {
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!call.isCanceled() && retried < com.c.a.a_2.a().getRetryCount()) {
                    enqueue(call.clone(), events, retried + 1);
                    return;
                }
                finish(events, false, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    finish(events, true, events.convertResponse(response));
                } catch (Exception e) {
                    finish(events, false, null);
                } finally {
                    response.close();
                }
            }
        });
    }

    private static void finish(final a_2<Object> events, final boolean success, final Object body) {
        post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    events.onSuccess(new com.c.a.j.d<>(body));
                } else {
                    events.onError(new com.c.a.j.d<>(null));
                }
                events.onFinish();
            }
        });
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Wraps a body so that writing it reports upload progress to the callback. */
    protected static RequestBody withProgress(final RequestBody body, final a_2<?> callback) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                final long total = contentLength();
                BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                    long written;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        written += byteCount;
                        final c_2 progress = new c_2(written, total);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                callback.uploadProgress(progress);
                            }
                        });
                    }
                });
                body.writeTo(counting);
                counting.flush();
            }
        };
    }
}
