/*
 * Retrofit declarations for shop orders: paged listing, detail, creation, balance payment,
 * deletion and logistics lookup. Every call except list and create puts the order id in the path.
 * Detail, create, pay and delete all share the OrderDetailResponse shape.
 */
package com.zenmerix.theater.data.api;

import com.zenmerix.theater.data.model.ApiResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface OrderApi {
    /**
     * A null status lists orders of every status.
     */
    @GET("orders")
    Call<ApiResponse.OrderListResponse> getOrders(@Query("page") int page,
                                                  @Query("per_page") int perPage,
                                                  @Query("status") String status);

    @GET("orders/{id}")
    Call<ApiResponse.OrderDetailResponse> getOrder(@Path("id") int id);

    /**
     * Body: product_id, quantity, address, and optionally remark. The server prices the order.
     */
    @POST("orders")
    Call<ApiResponse.OrderDetailResponse> createOrder(@Body Map<String, Object> body);

    /**
     * Has no body; the path id alone picks the order to pay from the wallet balance, and the reply
     * may carry the updated user.
     */
    @POST("orders/{id}/pay")
    Call<ApiResponse.OrderDetailResponse> payWithBalance(@Path("id") int id);

    /**
     * Uses DELETE, yet it still returns the order detail shape rather than an empty body.
     */
    @DELETE("orders/{id}")
    Call<ApiResponse.OrderDetailResponse> deleteOrder(@Path("id") int id);

    @GET("orders/{id}/logistics")
    Call<ApiResponse.LogisticsResponse> getLogistics(@Path("id") int id);
}
