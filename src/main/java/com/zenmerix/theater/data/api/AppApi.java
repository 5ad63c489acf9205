/*
 * Asks the server about the app version, sending the platform name and the installed version code
 * as query parameters.
 */
package com.zenmerix.theater.data.api;

import com.zenmerix.theater.data.model.UpdateInfo;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface AppApi {
    @GET("app/version")
    Call<UpdateInfo> getVersion(@Query("platform") String platform, @Query("version_code") int versionCode);
}
