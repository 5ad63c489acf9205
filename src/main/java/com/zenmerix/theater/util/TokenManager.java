/*
 * Keeps the auth token, a login flag and the user JSON in the shared preferences file. saveToken
 * sets both the token and the flag, and isLoggedIn needs both, so a stored flag without a token
 * still reads as logged out.
 */
package com.zenmerix.theater.util;

import android.content.Context;
import android.content.SharedPreferences;

public class TokenManager {
    private final SharedPreferences prefs;

    public TokenManager(Context context) {
        this.prefs = context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
    }

    public void saveToken(String token) {
        prefs.edit().putString(Constants.KEY_TOKEN, token).apply();
        prefs.edit().putBoolean(Constants.KEY_IS_LOGGED_IN, true).apply();
    }

    public String getToken() {
        return prefs.getString(Constants.KEY_TOKEN, null);
    }

    public String getAuthHeader() {
        String token = getToken();
        // Returns null rather than a bare "Bearer " prefix when no token is stored.
        return token != null ? "Bearer " + token : null;
    }

    public void saveUserJson(String userJson) {
        prefs.edit().putString(Constants.KEY_USER_JSON, userJson).apply();
    }

    public String getUserJson() {
        return prefs.getString(Constants.KEY_USER_JSON, null);
    }

    public boolean isLoggedIn() {
        return prefs.getBoolean(Constants.KEY_IS_LOGGED_IN, false) && getToken() != null;
    }

    public void clearSession() {
        prefs.edit().clear().apply();
    }
}
