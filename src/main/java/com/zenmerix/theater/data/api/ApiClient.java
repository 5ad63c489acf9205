package com.zenmerix.theater.data.api;

import android.content.Context;

import com.zenmerix.theater.util.TokenManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the server address, the TokenManager and one Retrofit. init must run first (ZenmeRixApp
 * does it); calling it again rebuilds everything, so a new server address takes effect.
 */
public final class ApiClient {
    public static final String DEFAULT_SERVER_URL = "https://app.example";

    private static TokenManager tokenManager;
    private static Retrofit retrofit;

    private ApiClient() {}

    /**
     * The one server address setting: the system property zenmerix.server_url, or the default,
     * without a trailing slash.
     */
    public static String getServerUrl() {
        String url = System.getProperty("zenmerix.server_url", DEFAULT_SERVER_URL);
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static void init(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        tokenManager = new TokenManager(appContext);
        final TokenManager tokens = tokenManager;
        // The header is read per request, so a login or logout applies to the next call.
        OkHttpClient client = NetworkClientFactory.create().newBuilder()
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    String auth = tokens.getAuthHeader();
                    if (auth != null) {
                        request = request.newBuilder().header("Authorization", auth).build();
                    }
                    return chain.proceed(request);
                })
                .build();
        retrofit = new Retrofit.Builder()
                .baseUrl(getServerUrl() + "/api/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public static TokenManager getTokenManager() { return tokenManager; }

    public static Retrofit getInstance() { return retrofit; }

    public static AuthApi getAuthApi() { return retrofit.create(AuthApi.class); }

    public static ChatApi getChatApi() { return retrofit.create(ChatApi.class); }

    public static ProductApi getProductApi() { return retrofit.create(ProductApi.class); }

    public static VideoApi getVideoApi() { return retrofit.create(VideoApi.class); }

    public static OrderApi getOrderApi() { return retrofit.create(OrderApi.class); }

    public static WalletApi getWalletApi() { return retrofit.create(WalletApi.class); }

    public static PaymentApi getPaymentApi() { return retrofit.create(PaymentApi.class); }

    public static AdsApi getAdsApi() { return retrofit.create(AdsApi.class); }

    public static AppApi getAppApi() { return retrofit.create(AppApi.class); }
}
