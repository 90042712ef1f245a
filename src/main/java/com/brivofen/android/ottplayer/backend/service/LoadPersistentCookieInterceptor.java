/*
 * Adds one Cookie header for each cookie that the given client's cookie jar holds for the request
 * URL, then passes the rebuilt request down the chain.
 */
package com.brivofen.android.ottplayer.backend.service;

import java.io.IOException;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

final class LoadPersistentCookieInterceptor implements Interceptor {

    private OkHttpClient client;

    public LoadPersistentCookieInterceptor(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {

        Request.Builder builder = chain.request().newBuilder();

        List<Cookie> cookies = client.cookieJar().loadForRequest(chain.request().url());

        // Each cookie is sent as its own name=value header; an empty list leaves the request as it
        // was.
        for (Cookie cookie : cookies) {
            builder.addHeader("Cookie", cookie.name() + "=" + cookie.value());
        }
        return chain.proceed(builder.build());
    }
}
