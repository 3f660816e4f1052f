// Stands in for OkGo's HTTP logging interceptor (a small replacement written from the app's
// calls): at BODY it logs each request and response with its headers and body; at NONE nothing.
package com.lzy.okgo.interceptor;

import java.io.IOException;
import java.util.logging.Logger;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

public class HttpLoggingInterceptor implements Interceptor {
    public enum Level {
        NONE, BODY
    }

    private final Logger logger;
    private Level printLevel = Level.NONE;
    private java.util.logging.Level colorLevel = java.util.logging.Level.INFO;

    public HttpLoggingInterceptor(String tag) {
        logger = Logger.getLogger(tag);
    }

    public void setPrintLevel(Level level) {
        printLevel = level;
    }

    public void setColorLevel(java.util.logging.Level level) {
        colorLevel = level;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (printLevel == Level.NONE) return chain.proceed(request);
        StringBuilder text = new StringBuilder("--> ").append(request.method()).append(' ').append(request.url()).append('\n');
        text.append(request.headers());
        if (request.body() != null && request.body().contentLength() < 64 * 1024) {
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            text.append(buffer.readUtf8()).append('\n');
        }
        logger.log(colorLevel, text.toString());
        Response response = chain.proceed(request);
        text = new StringBuilder("<-- ").append(response.code()).append(' ').append(response.request().url()).append('\n');
        text.append(response.headers());
        text.append(response.peekBody(64 * 1024).string());
        logger.log(colorLevel, text.toString());
        return response;
    }
}
