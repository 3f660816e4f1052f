// Stands in for OkGo's base request (a small replacement written from the app's calls): URL,
// params, headers and tag; execute(callback) starts the call through OkHttp and reports every
// event on the main thread.
package com.lzy.okgo.request.base;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Progress;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public abstract class Request<T, R extends Request> {
    protected final String url;
    protected final HttpParams params = new HttpParams();
    private final Headers.Builder headers = new Headers.Builder();
    private Object tag;

    protected Request(String url) {
        this.url = url;
    }

    public HttpParams getParams() {
        return params;
    }

    @SuppressWarnings("unchecked")
    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R headers(String key, String value) {
        headers.set(key, value);
        return (R) this;
    }

    /** Gives the URL and method (with the body built from params) of the OkHttp request. */
    protected abstract void build(okhttp3.Request.Builder builder, AbsCallback<?> callback);

    @SuppressWarnings("unchecked")
    public void execute(AbsCallback<?> callback) {
        final AbsCallback<Object> events = (AbsCallback<Object>) callback;
        events.onStart((Request) this);
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().headers(headers.build()).tag(tag);
        build(builder, events);
        enqueue(OkGo.getInstance().getOkHttpClient().newCall(builder.build()), events, 0);
    }

    private static void enqueue(Call call, final AbsCallback<Object> events, final int retried) {
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!call.isCanceled() && retried < OkGo.getInstance().getRetryCount()) {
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

    private static void finish(final AbsCallback<Object> events, final boolean success, final Object body) {
        post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    events.onSuccess(new com.lzy.okgo.model.Response<>(body));
                } else {
                    events.onError(new com.lzy.okgo.model.Response<>(null));
                }
                events.onFinish();
            }
        });
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Wraps a body so that writing it reports upload progress to the callback. */
    protected static RequestBody withProgress(final RequestBody body, final AbsCallback<?> callback) {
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
                        final Progress progress = new Progress(written, total);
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
