/*
 * Retrofit declarations for registration and login, both answered with an AuthResponse holding a
 * token and the user.
 */
package com.zenmerix.theater.data.api;

import com.zenmerix.theater.data.model.ApiResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface AuthApi {
    /**
     * Body: username, password, nickname, and optionally email and invite_code.
     */
    @POST("auth/register")
    Call<ApiResponse.AuthResponse> register(@Body Map<String, String> body);

    /**
     * Takes a string map body and shares the AuthResponse reply shape with register.
     */
    @POST("auth/login")
    Call<ApiResponse.AuthResponse> login(@Body Map<String, String> body);
}
