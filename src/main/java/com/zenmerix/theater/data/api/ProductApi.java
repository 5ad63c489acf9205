/*
 * Retrofit declarations for the shop catalogue: a paged product list that can be filtered, one
 * product by id, and the category list.
 */
package com.zenmerix.theater.data.api;

import com.zenmerix.theater.data.model.ApiResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ProductApi {
    /**
     * Null categoryId or keyword leaves that filter out.
     */
    @GET("products")
    Call<ApiResponse.ProductListResponse> getProducts(@Query("page") int page,
                                                      @Query("per_page") int perPage,
                                                      @Query("category_id") Integer categoryId,
                                                      @Query("keyword") String keyword);

    /**
     * The int id fills the {id} segment, giving products/{id} under the /api/ base that ApiClient
     * sets.
     */
    @GET("products/{id}")
    Call<ApiResponse.ProductDetailResponse> getProduct(@Path("id") int id);

    /**
     * Takes no paging or filter parameters, unlike getProducts.
     */
    @GET("categories")
    Call<ApiResponse.CategoryListResponse> getCategories();
}
