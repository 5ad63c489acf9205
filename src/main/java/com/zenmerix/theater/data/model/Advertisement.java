/*
 * Gson target for one ad in AdsApi's list reply. The two snake_case JSON keys map onto imageUrl
 * and linkUrl, and no getter supplies a default.
 */
package com.zenmerix.theater.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of an ad; any field may be null.
 */
public class Advertisement {
    private String title;
    private String description;

    @SerializedName("image_url")
    private String imageUrl;

    @SerializedName("link_url")
    private String linkUrl;

    public Advertisement() {}

    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getImageUrl() { return imageUrl; }
    public String getLinkUrl() { return linkUrl; }
}
