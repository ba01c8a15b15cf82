package com.melrolor.sdk.api.network;

import com.melrolor.sdk.api.util.Logger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

/**
 * Logs each request and its answer; at BODY both bodies are logged too.
 */
public class LoggingInterceptor implements Interceptor {

    public enum Level {
        NONE, BODY
    }

    private Level level = Level.NONE;

    public void setLevel(Level level) {
        this.level = level;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (level == Level.NONE) {
            return chain.proceed(request);
        }
        String body = "";
        if (request.body() != null) {
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            body = buffer.readUtf8();
        }
        Logger.log("--> " + request.method() + " " + request.url() + " " + body);
        Response response = chain.proceed(request);
        Logger.log("<-- " + response.code() + " " + request.url() + " "
                + response.peekBody(Long.MAX_VALUE).string());
        return response;
    }
}
