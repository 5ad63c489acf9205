/*
 * Performs registration and login through blocking Retrofit calls and keeps the session in the
 * TokenManager that ApiClient provides. On success the token and the Gson-serialized user are
 * stored, and the user is returned in a Result. A failed response becomes a Result holding the
 * server's error text or an HTTP-code message, and an IOException becomes a network-failure
 * message. getCachedUser rebuilds the user from the stored JSON. Because execute() blocks, callers
 * must stay off Android's main thread.
 */
package com.zenmerix.theater.data.repository;

import com.google.gson.Gson;
import com.zenmerix.theater.data.api.ApiClient;
import com.zenmerix.theater.data.model.ApiResponse;
import com.zenmerix.theater.data.model.User;
import com.zenmerix.theater.util.TokenManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

public class AuthRepository {
    /**
     * Read from ApiClient once in the constructor and then used without a null check.
     */
    private final TokenManager tokenManager;
    private final Gson gson = new Gson();

    public AuthRepository() {
        this.tokenManager = ApiClient.getTokenManager();
    }

    public Result<User> register(String username, String password, String nickname) {
        try {
            Map<String, String> body = new HashMap<>();
            body.put("username", username);
            body.put("password", password);
            body.put("nickname", nickname);

            // Uses the same register endpoint as registerWithEmail; only the body differs.
            Response<ApiResponse.AuthResponse> response = ApiClient.getAuthApi().register(body).execute();
            if (response.isSuccessful() && response.body() != null) {
                ApiResponse.AuthResponse auth = response.body();
                // The token is saved before the user JSON. The user is written with the same Gson
                // instance that getCachedUser uses to read it back.
                tokenManager.saveToken(auth.getToken());
                tokenManager.saveUserJson(gson.toJson(auth.getUser()));
                return new Result<>(auth.getUser(), null);
            }
            return new Result<>(null, parseError(response));
        } catch (IOException e) {
            return new Result<>(null, "网络连接失败: " + e.getMessage());
        }
    }

    public Result<User> registerWithEmail(String username, String password, String nickname, String email, String inviteCode) {
        try {
            Map<String, String> body = new HashMap<>();
            body.put("username", username);
            body.put("password", password);
            body.put("nickname", nickname);
            body.put("email", email);
            // The key is sent only for a non-null, non-empty code, so an empty invite field sends
            // no invite_code at all.
            if (inviteCode != null && !inviteCode.isEmpty()) {
                body.put("invite_code", inviteCode);
            }

            Response<ApiResponse.AuthResponse> response = ApiClient.getAuthApi().register(body).execute();
            if (response.isSuccessful() && response.body() != null) {
                ApiResponse.AuthResponse auth = response.body();
                tokenManager.saveToken(auth.getToken());
                tokenManager.saveUserJson(gson.toJson(auth.getUser()));
                return new Result<>(auth.getUser(), null);
            }
            return new Result<>(null, parseError(response));
        } catch (IOException e) {
            return new Result<>(null, "网络连接失败: " + e.getMessage());
        }
    }

    public Result<User> login(String username, String password) {
        try {
            Map<String, String> body = new HashMap<>();
            body.put("username", username);
            body.put("password", password);

            Response<ApiResponse.AuthResponse> response = ApiClient.getAuthApi().login(body).execute();
            if (response.isSuccessful() && response.body() != null) {
                ApiResponse.AuthResponse auth = response.body();
                tokenManager.saveToken(auth.getToken());
                tokenManager.saveUserJson(gson.toJson(auth.getUser()));
                return new Result<>(auth.getUser(), null);
            }
            return new Result<>(null, parseError(response));
        } catch (IOException e) {
            return new Result<>(null, "网络连接失败: " + e.getMessage());
        }
    }

    public User getCachedUser() {
        String json = tokenManager.getUserJson();
        // Returns null when no user JSON is stored.
        if (json != null) return gson.fromJson(json, User.class);
        return null;
    }

    public boolean isLoggedIn() {
        return tokenManager.isLoggedIn();
    }

    public void logout() {
        tokenManager.clearSession();
    }

    /**
     * Reads the error body as JSON and returns its error field. If the body is absent, has another
     * shape or has no error, the fallback quotes the HTTP status, so a 500 with an HTML body
     * yields the fallback with 500. OkHttp lets the body be read only once, which makes this its
     * single reader.
     */
    private String parseError(Response<?> response) {
        try {
            if (response.errorBody() != null) {
                String errorJson = response.errorBody().string();
                ApiResponse.ErrorResponse error = gson.fromJson(errorJson, ApiResponse.ErrorResponse.class);
                if (error != null && error.getError() != null) {
                    return error.getError();
                }
            }
        } catch (Exception ignored) {}
        return "请求失败 (HTTP " + response.code() + ")";
    }

    /**
     * isSuccess requires non-null data and a null error. A successful response whose body carried
     * a null user therefore reports not successful while error is also null.
     */
    public static class Result<T> {
        public final T data;
        public final String error;
        public Result(T data, String error) {
            this.data = data;
            this.error = error;
        }
        public boolean isSuccess() { return data != null && error == null; }
    }
}
