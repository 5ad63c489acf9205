/*
 * Retrofit declarations for the wallet: reading the balance, VIP state and records, starting a
 * recharge and buying VIP from the balance. All three calls return the same WalletResponse, so a
 * caller reads whichever fields that reply filled and checks error or message for the outcome.
 * RechargeOrder describes one pending recharge, both in the wallet's pending list and as the order
 * returned after a recharge. WalletRecord is one line of balance history.
 */
package com.zenmerix.theater.data.api;

import com.google.gson.annotations.SerializedName;
import com.zenmerix.theater.data.model.User;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface WalletApi {
    /**
     * Takes no parameters; its reply is read through the same WalletResponse as the two POSTs.
     */
    @GET("wallet")
    Call<WalletResponse> getWallet();

    /**
     * Body: amount and channel (manual, alipay, wechat or usdt). Creates a pending recharge order.
     */
    @POST("wallet/recharge")
    Call<WalletResponse> recharge(@Body Map<String, Object> body);

    /**
     * Body: plan (month, quarter or year), paid from the balance.
     */
    @POST("wallet/vip")
    Call<WalletResponse> buyVip(@Body Map<String, Object> body);

    /**
     * One shape for the wallet, the recharge and the VIP replies and for their error bodies; every
     * field may be absent, lists included.
     */
    class WalletResponse {
        /**
         * Primitive, so an absent balance reads as 0.0 and cannot be told apart from a real zero
         * balance.
         */
        @SerializedName("wallet_balance")
        private double walletBalance;

        /**
         * Primitive, so an absent flag reads as false, the same as not VIP.
         */
        @SerializedName("is_vip")
        private boolean vip;

        @SerializedName("vip_expires_at")
        private String vipExpiresAt;

        @SerializedName("member_level_name")
        private String memberLevelName;

        private List<WalletRecord> records;

        @SerializedName("pending_recharges")
        private List<RechargeOrder> pendingRecharges;

        private RechargeOrder order;

        @SerializedName("payment_url")
        private String paymentUrl;

        /**
         * Reuses PaymentApi's channel shape, a channel name plus images, and both of those may be
         * null.
         */
        @SerializedName("payment_channel")
        private PaymentApi.PaymentChannelResponse paymentChannel;

        private User user;
        /**
         * Both message and error are plain strings. Since success and error bodies share this
         * shape, a caller tells them apart by the HTTP status or by which one is set.
         */
        private String message;
        private String error;

        public double getWalletBalance() { return walletBalance; }
        public boolean isVip() { return vip; }
        public String getVipExpiresAt() { return vipExpiresAt; }
        public String getMemberLevelName() { return memberLevelName; }
        public List<WalletRecord> getRecords() { return records; }
        public List<RechargeOrder> getPendingRecharges() { return pendingRecharges; }
        public RechargeOrder getOrder() { return order; }
        public String getPaymentUrl() { return paymentUrl; }
        public PaymentApi.PaymentChannelResponse getPaymentChannel() { return paymentChannel; }
        public User getUser() { return user; }
        public String getMessage() { return message; }
        public String getError() { return error; }
    }

    /**
     * One balance change; debits have a negative amount.
     */
    class WalletRecord {
        private double amount;

        @SerializedName("balance_after")
        private double balanceAfter;

        private String description;

        public double getAmount() { return amount; }
        public double getBalanceAfter() { return balanceAfter; }
        public String getDescription() { return description; }
    }

    class RechargeOrder {
        @SerializedName("order_no")
        private String orderNo;

        private double amount;
        private String channel;

        @SerializedName("channel_name")
        private String channelName;

        @SerializedName("payment_url")
        private String paymentUrl;

        public String getOrderNo() { return orderNo; }
        public double getAmount() { return amount; }
        public String getChannel() { return channel; }
        public String getChannelName() { return channelName; }
        public String getPaymentUrl() { return paymentUrl; }
    }
}
