/*
 * Carries the shipment tracking data of one order as Gson reads it from JSON: order status, the
 * carrier's code and name, the tracking number, a list of tracking events and provider details.
 * Keys are mapped from snake_case by @SerializedName. Keys missing from the JSON leave the strings
 * and the list null, the number 0 and the flag false.
 */
package com.zenmerix.theater.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class LogisticsInfo {
    @SerializedName("order_id")
    private int orderId;

    @SerializedName("order_status")
    private String orderStatus;

    @SerializedName("order_status_text")
    private String orderStatusText;

    @SerializedName("shipping_company_code")
    private String shippingCompanyCode;

    @SerializedName("shipping_company_name")
    private String shippingCompanyName;

    @SerializedName("tracking_number")
    private String trackingNumber;

    private String state;
    private String message;
    private List<LogisticsEvent> events;
    private String provider;

    @SerializedName("provider_error")
    private String providerError;

    /**
     * False when the key is absent, since Gson leaves the primitive at its default.
     */
    @SerializedName("refresh_allowed")
    private boolean refreshAllowed;

    @SerializedName("updated_at")
    private String updatedAt;

    public LogisticsInfo() {}

    public int getOrderId() { return orderId; }
    public String getOrderStatus() { return orderStatus; }
    public String getOrderStatusText() { return orderStatusText; }
    public String getShippingCompanyCode() { return shippingCompanyCode; }
    public String getShippingCompanyName() { return shippingCompanyName; }
    public String getTrackingNumber() { return trackingNumber; }
    public String getState() { return state; }
    public String getMessage() { return message; }
    /**
     * Never returns null. An absent events list becomes an immutable empty list, so callers can
     * iterate it without a check but must not add to it. A list that is present is returned as
     * Gson built it.
     */
    public List<LogisticsEvent> getEvents() { return events != null ? events : Collections.emptyList(); }
    public String getProvider() { return provider; }
    public String getProviderError() { return providerError; }
    public boolean isRefreshAllowed() { return refreshAllowed; }
    public String getUpdatedAt() { return updatedAt; }
}
