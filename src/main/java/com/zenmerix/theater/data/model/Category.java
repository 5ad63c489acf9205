package com.zenmerix.theater.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a product category. A null or 0 parent id marks a top-level category.
 */
public class Category {
    private int id;
    private String name;

    /**
     * Boxed so a top-level category without a parent stays null.
     */
    @SerializedName("parent_id")
    private Integer parentId;

    /**
     * Boxed so an absent flag reads as active rather than as false.
     */
    @SerializedName("is_active")
    private Boolean active;

    public Category() {}

    public int getId() { return id; }
    public String getName() { return name != null ? name : ""; }
    public Integer getParentId() { return parentId; }
    public boolean isActive() { return active == null || active; }
}
