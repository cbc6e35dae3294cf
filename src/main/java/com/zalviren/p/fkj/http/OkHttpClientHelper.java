/*
 * Builds the OkHttp client, whose single interceptor adds login headers to each outgoing request.
 * The values come from RRetrofit's static fields on every call, so a login or logout affects the
 * next request without the client being rebuilt.
 */
package com.zalviren.p.fkj.http;

import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpClientHelper {

    /**
     * Every request carries the login as "token" and "userId" headers, read from RRetrofit at send
     * time; an empty or null value is left out.
     */
    public static OkHttpClient genericClient() {
        return new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request.Builder builder = chain.request().newBuilder();
                        String token = RRetrofit.token;
                        String userId = RRetrofit.userId;
                        if (!TextUtils.isEmpty(token)) {
                            // header() replaces any token header the request already has instead
                            // of adding a second one.
                            builder.header("token", token);
                        }
                        if (!TextUtils.isEmpty(userId)) {
                            builder.header("userId", userId);
                        }
                        return chain.proceed(builder.build());
                    }
                })
                .build();
    }
}
