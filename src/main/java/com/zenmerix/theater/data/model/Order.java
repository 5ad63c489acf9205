package com.zenmerix.theater.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

/**
 * Gson model of a shop order. Status is one of pending, paid, shipped, delivered, completed,
 * cancelled; the rules below derive from it.
 */
public class Order {
    private int id;

    @SerializedName("product_id")
    private int productId;

    @SerializedName("product_title")
    private String productTitle;

    @SerializedName("product_cover")
    private String productCover;

    private int quantity;

    @SerializedName("total_price")
    private double totalPrice;

    private String status;
    private String address;
    private String remark;

    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("tracking_number")
    private String trackingNumber;

    @SerializedName("logistics_message")
    private String logisticsMessage;

    /**
     * The newest tracking step, or null before the first one.
     */
    @SerializedName("latest_logistics")
    private LogisticsEvent latestLogistics;

    public Order() {}

    public int getId() { return id; }
    public int getProductId() { return productId; }
    public String getProductTitle() { return productTitle != null ? productTitle : ""; }
    public String getProductCover() { return productCover; }
    public int getQuantity() { return quantity; }
    public double getTotalPrice() { return totalPrice; }
    /**
     * Yuan sign and two decimals with a dot, e.g. 30 gives "¥30.00".
     */
    public String getTotalPriceFormatted() { return "¥" + String.format(Locale.US, "%.2f", totalPrice); }
    public String getStatus() { return status; }
    public String getAddress() { return address; }
    public String getRemark() { return remark; }
    public String getCreatedAt() { return createdAt; }
    public String getLogisticsMessage() { return logisticsMessage; }
    public LogisticsEvent getLatestLogistics() { return latestLogistics; }

    /**
     * Only a pending order can be paid, and deleting one cancels it.
     */
    public boolean isPending() { return "pending".equals(status); }

    /**
     * Paid orders (waiting for shipment) and every later stage have a progress page; pending and
     * cancelled ones do not.
     */
    public boolean canTrackLogistics() {
        return "paid".equals(status) || "shipped".equals(status)
                || "delivered".equals(status) || "completed".equals(status);
    }

    /**
     * True once the order has a tracking number or a tracking step.
     */
    public boolean hasLogistics() {
        return (trackingNumber != null && !trackingNumber.trim().isEmpty()) || latestLogistics != null;
    }

    /**
     * Chinese label of the status; an unknown status is shown as it is, a missing one as unknown.
     */
    public String getStatusText() {
        if (status == null) return "未知状态";
        switch (status) {
            case "pending": return "待支付";
            case "paid": return "待发货";
            case "shipped": return "已发货";
            case "delivered": return "已签收";
            case "completed": return "已完成";
            case "cancelled": return "已取消";
            default: return status;
        }
    }
}
