package com.zenmerix.theater.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

/**
 * Holder of the Gson response bodies that several screens share. List getters never return null,
 * so a successful reply without the array reads as an empty list.
 */
public class ApiResponse {

    private ApiResponse() {}

    public static class AuthResponse {
        private String token;
        private User user;

        public String getToken() { return token; }
        public User getUser() { return user; }
    }

    /**
     * Body of every non-2xx reply. The two amounts are only sent with code insufficient_balance
     * and read as 0 otherwise.
     */
    public static class ErrorResponse {
        private String error;
        private String code;

        @SerializedName("wallet_balance")
        private double walletBalance;

        @SerializedName("required_amount")
        private double requiredAmount;

        public String getError() { return error; }
        public String getCode() { return code; }
        public double getWalletBalance() { return walletBalance; }
        public double getRequiredAmount() { return requiredAmount; }
    }

    public static class ProductListResponse {
        private List<Product> products;
        private int total;
        private int pages;

        public List<Product> getProducts() { return products != null ? products : Collections.emptyList(); }
        public int getTotal() { return total; }
        public int getPages() { return pages; }
    }

    public static class ProductDetailResponse {
        private Product product;

        public Product getProduct() { return product; }
    }

    public static class CategoryListResponse {
        private List<Category> categories;

        public List<Category> getCategories() { return categories != null ? categories : Collections.emptyList(); }
    }

    public static class VideoListResponse {
        private List<Video> videos;
        private int total;
        private int pages;

        /**
         * Names of all video categories, for the tab strip.
         */
        private List<String> categories;

        public List<Video> getVideos() { return videos != null ? videos : Collections.emptyList(); }
        public int getTotal() { return total; }
        public int getPages() { return pages; }
        public List<String> getCategories() { return categories != null ? categories : Collections.emptyList(); }
    }

    public static class VideoDetailResponse {
        private Video video;

        public Video getVideo() { return video; }
    }

    public static class OrderListResponse {
        private List<Order> orders;

        public List<Order> getOrders() { return orders != null ? orders : Collections.emptyList(); }
    }

    /**
     * Reply of order detail, create, pay and delete. The balance reads as 0 and the others as
     * null when absent; user is sent after a balance payment.
     */
    public static class OrderDetailResponse {
        private Order order;

        @SerializedName("payment_url")
        private String paymentUrl;

        @SerializedName("wallet_balance")
        private double walletBalance;

        private User user;

        public Order getOrder() { return order; }
        public String getPaymentUrl() { return paymentUrl; }
        public double getWalletBalance() { return walletBalance; }
        public User getUser() { return user; }
    }

    public static class LogisticsResponse {
        private LogisticsInfo logistics;

        public LogisticsInfo getLogistics() { return logistics; }
    }
}
