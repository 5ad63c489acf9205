package com.zenmerix.theater.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a payment image (a collection code) of one channel; any field may be null.
 */
public class PaymentImage {
    private String title;
    private String description;

    @SerializedName("image_url")
    private String imageUrl;

    public PaymentImage() {}

    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getImageUrl() { return imageUrl; }
}
