/*
 * Turns blocking Retrofit calls on the product API into Result values, with one method each for a
 * page of products, a single product and the category list. Each method calls execute(), so it
 * blocks the calling thread until a response or an I/O failure arrives. A non-2xx status or an
 * empty body yields a Result with null data, zero counts and a fixed message. An IOException
 * yields the network-failure prefix followed by the exception text.
 */
package com.zenmerix.theater.data.repository;

import com.zenmerix.theater.data.api.ApiClient;
import com.zenmerix.theater.data.model.ApiResponse;
import com.zenmerix.theater.data.model.Category;
import com.zenmerix.theater.data.model.Product;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;

public class ProductRepository {
    
    /**
     * Holds either the data or an error text; total and pages are filled only by the product list
     * call and stay 0 for the other two.
     */
    public static class Result<T> {
        public final T data;
        public final int total;
        public final int pages;
        public final String error;
        
        public Result(T data, int total, int pages, String error) {
            this.data = data;
            this.total = total;
            this.pages = pages;
            this.error = error;
        }
        
        /**
         * Requires both non-null data and no error. A 2xx reply whose body holds a null list
         * therefore still counts as a failure, with error left null.
         */
        public boolean isSuccess() {
            return data != null && error == null;
        }
    }

    /**
     * categoryId and keyword may be null and are passed to the API unchanged. The list, total and
     * pages are all read from the same response body.
     */
    public Result<List<Product>> getProducts(int page, int perPage, Integer categoryId, String keyword) {
        try {
            Response<ApiResponse.ProductListResponse> response = 
                ApiClient.getProductApi().getProducts(page, perPage, categoryId, keyword).execute();
            
            if (response.isSuccessful() && response.body() != null) {
                return new Result<>(response.body().getProducts(), 
                    response.body().getTotal(), response.body().getPages(), null);
            } else {
                return new Result<>(null, 0, 0, "获取商品列表失败");
            }
        } catch (IOException e) {
            return new Result<>(null, 0, 0, "网络连接失败: " + e.getMessage());
        }
    }

    public Result<Product> getProduct(int productId) {
        try {
            Response<ApiResponse.ProductDetailResponse> response = 
                ApiClient.getProductApi().getProduct(productId).execute();
            
            if (response.isSuccessful() && response.body() != null) {
                return new Result<>(response.body().getProduct(), 0, 0, null);
            } else {
                return new Result<>(null, 0, 0, "获取商品详情失败");
            }
        } catch (IOException e) {
            return new Result<>(null, 0, 0, "网络连接失败: " + e.getMessage());
        }
    }

    public Result<List<Category>> getCategories() {
        try {
            Response<ApiResponse.CategoryListResponse> response = 
                ApiClient.getProductApi().getCategories().execute();
            
            if (response.isSuccessful() && response.body() != null) {
                return new Result<>(response.body().getCategories(), 0, 0, null);
            } else {
                return new Result<>(null, 0, 0, "获取商品分类失败");
            }
        } catch (IOException e) {
            return new Result<>(null, 0, 0, "网络连接失败: " + e.getMessage());
        }
    }
}
