package com.zenmerix.theater.data.api;

import com.zenmerix.theater.data.model.Advertisement;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface AdsApi {
    /**
     * Active ads of one placement (startup_popup or movie_grid), in display order.
     */
    @GET("ads")
    Call<AdListResponse> getAds(@Query("placement") String placement);

    /**
     * Body: placement, title, description, link_url, image_url, is_active, sort_order. Admins only.
     */
    @POST("ads")
    Call<Map<String, Object>> createAd(@Body Map<String, Object> body);

    class AdListResponse {
        private List<Advertisement> ads;

        public List<Advertisement> getAds() { return ads; }
    }
}
