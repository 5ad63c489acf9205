package com.zenmerix.theater.data.api;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * One shared OkHttpClient, so REST, the socket transports and the cart call share one connection
 * pool and dispatcher.
 */
public final class NetworkClientFactory {
    private static OkHttpClient client;

    private NetworkClientFactory() {}

    public static synchronized OkHttpClient create() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }
}
