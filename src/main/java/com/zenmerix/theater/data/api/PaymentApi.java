package com.zenmerix.theater.data.api;

import com.google.gson.annotations.SerializedName;
import com.zenmerix.theater.data.model.PaymentImage;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface PaymentApi {
    /**
     * The enabled payment images of one channel (alipay or wechat).
     */
    @GET("payment/images")
    Call<PaymentChannelResponse> getPaymentImages(@Query("channel") String channel);

    /**
     * Both fields may be null; callers fall back to their own title and to a no-images notice.
     */
    class PaymentChannelResponse {
        @SerializedName("channel_name")
        private String channelName;

        private List<PaymentImage> images;

        public String getChannelName() { return channelName; }
        public List<PaymentImage> getImages() { return images; }
    }
}
