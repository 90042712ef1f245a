/*
 * Looks for Set-Cookie headers on each response after the call proceeds, and passes any it finds
 * to the given client's cookie jar before returning the response unchanged.
 */
package com.brivofen.android.ottplayer.backend.service;

import java.io.IOException;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

final class SavePersistentCookieInterceptor implements Interceptor {
  private final OkHttpClient client;

  public SavePersistentCookieInterceptor(OkHttpClient client) {
    this.client = client;
  }

  @Override public Response intercept(Chain chain) throws IOException {
    Response originalResponse = chain.proceed(chain.request());

    // The cookies are tied to the URL of the request that produced this response.
    HttpUrl url = originalResponse.request().url();
    List<Cookie> cookies = Cookie.parseAll(url, originalResponse.headers());

    // No cookie jar call is made when the response sets no cookies.
    if (!cookies.isEmpty()) {
      // Persist the cookies to the client
      client.cookieJar().saveFromResponse(url, cookies);
    }

    return originalResponse;
  }

}
