/*
 * Initializes the shared API client once per process, in Application.onCreate, which runs before
 * any activity is created.
 */
package com.zenmerix.theater;

import android.app.Application;

import com.zenmerix.theater.data.api.ApiClient;

public class ZenmeRixApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ApiClient.init(this);
    }
}
