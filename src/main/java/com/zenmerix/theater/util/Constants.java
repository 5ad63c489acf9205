package com.zenmerix.theater.util;

/**
 * Keys for the shared "zenmerix_prefs" file; TokenManager.clearSession clears the whole file, so
 * shipping details stored here are wiped on logout too.
 */
public class Constants {
    public static final String PREF_NAME = "zenmerix_prefs";
    public static final String KEY_TOKEN = "auth_token";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_USER_JSON = "user_json";
    public static final String KEY_IS_LOGGED_IN = "is_logged_in";
    public static final String KEY_SHIPPING_NAME = "shipping_name";
    public static final String KEY_SHIPPING_PHONE = "shipping_phone";
    public static final String KEY_SHIPPING_ADDRESS = "shipping_address";

    // Intent extras
    public static final String EXTRA_VIDEO_ID = "video_id";
    public static final String EXTRA_PRODUCT_ID = "product_id";
}
