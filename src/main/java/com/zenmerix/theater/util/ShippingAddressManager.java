/*
 * Stores one shipping name, phone and address in the shared session preferences file and returns
 * them as a trimmed, immutable ShippingAddress. saveAddress writes all three fields in a single
 * edit. hasAddress and formatForDisplay both treat the address as set only when every field is
 * non-empty after trimming.
 */
package com.zenmerix.theater.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * 本地保存收货信息，下单时格式化提交。
 */
public class ShippingAddressManager {

    private final SharedPreferences prefs;

    public ShippingAddressManager(Context context) {
        this.prefs = context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
    }

    public ShippingAddress getAddress() {
        return new ShippingAddress(
                prefs.getString(Constants.KEY_SHIPPING_NAME, ""),
                prefs.getString(Constants.KEY_SHIPPING_PHONE, ""),
                prefs.getString(Constants.KEY_SHIPPING_ADDRESS, "")
        );
    }

    public void saveAddress(String name, String phone, String address) {
        prefs.edit()
                .putString(Constants.KEY_SHIPPING_NAME, name)
                .putString(Constants.KEY_SHIPPING_PHONE, phone)
                .putString(Constants.KEY_SHIPPING_ADDRESS, address)
                .apply();
    }

    public boolean hasAddress() {
        return getAddress().isComplete();
    }

    public static class ShippingAddress {
        private final String name;
        private final String phone;
        private final String address;

        ShippingAddress(String name, String phone, String address) {
            // Null becomes empty and whitespace is trimmed, so a field holding only spaces counts
            // as missing in isComplete.
            this.name = name == null ? "" : name.trim();
            this.phone = phone == null ? "" : phone.trim();
            this.address = address == null ? "" : address.trim();
        }

        public String getName() {
            return name;
        }

        public String getPhone() {
            return phone;
        }

        public String getAddress() {
            return address;
        }

        public boolean isComplete() {
            return !TextUtils.isEmpty(name)
                    && !TextUtils.isEmpty(phone)
                    && !TextUtils.isEmpty(address);
        }

        public String formatForOrder() {
            // Joins the fields with full-width commas for order submission and does not check
            // isComplete, so a missing field leaves an empty segment between the commas.
            return name + "，" + phone + "，" + address;
        }

        public String formatForDisplay() {
            if (!isComplete()) {
                return "未设置收货地址";
            }
            // Name and phone share the first line, separated by two spaces, and the address goes
            // on the second line.
            return name + "  " + phone + "\n" + address;
        }
    }
}
