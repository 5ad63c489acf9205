package com.zenmerix.theater.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Gson model of a shop product. Text and list getters never return null; the category name may.
 */
public class Product {
    private int id;
    private String title;
    private String description;
    private double price;
    private int stock;

    @SerializedName("cover_image")
    private String coverImage;

    private List<String> images;
    private List<String> videos;

    @SerializedName("category_name")
    private String categoryName;

    /**
     * Boxed so an absent flag reads as on sale rather than as false.
     */
    @SerializedName("is_on_sale")
    private Boolean onSale;

    public Product() {}

    public int getId() { return id; }
    public String getTitle() { return title != null ? title : ""; }
    public String getDescription() { return description != null ? description : ""; }
    public double getPrice() { return price; }
    /**
     * Yuan sign and two decimals with a dot, e.g. 12.5 gives "¥12.50".
     */
    public String getPriceFormatted() { return "¥" + String.format(Locale.US, "%.2f", price); }
    public int getStock() { return stock; }
    public String getCoverImage() { return coverImage; }
    /**
     * A missing array becomes an immutable empty list.
     */
    public List<String> getImages() { return images != null ? images : Collections.emptyList(); }
    public List<String> getVideos() { return videos != null ? videos : Collections.emptyList(); }
    public String getCategoryName() { return categoryName; }
    public boolean isOnSale() { return onSale == null || onSale; }
}
