/*
 * Builds Retrofit service proxies that share OkHttpClientHelper's generic client and return RxJava
 * 2 types. The one-argument form targets Urls.API_URL and parses with Gson, while the two-argument
 * form takes any base URL and parses with FastJson. A new Retrofit instance is built on every
 * call.
 */
package com.zalviren.p.fkj.http;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RRetrofit{
    public static String userId;
    public static String token;

    public static <T> T create(Class<T> apiService) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(Urls.API_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpClientHelper.genericClient())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create());
        Retrofit retrofit = builder.build();

        return retrofit.create(apiService);
    }

    /**
     * Retrofit's builder rejects a base URL that has a path but does not end with a slash.
     */
    public static <T> T create(Class<T> apiService, String baseUrl) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(baseUrl)
                .addConverterFactory(FastJsonConverterFactory.create())
                .client(OkHttpClientHelper.genericClient())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create());
        Retrofit retrofit = builder.build();
        return retrofit.create(apiService);
    }

}
