/*
 * Keeps a most-recent-first list of up to ten browsed videos and products as one JSON array in its
 * own preferences file. recordVideo and recordProduct build an Item stamped with the current time
 * and pass it to record. record reads the list through getItems, drops any earlier entry with the
 * same type and id, puts the new one first, trims the tail and writes the whole array back.
 */
package com.zenmerix.theater.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenmerix.theater.data.model.Product;
import com.zenmerix.theater.data.model.Video;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RecentBrowseStore {

    private static final String PREF_NAME = "zenmerix_recent_browse";
    private static final String KEY_ITEMS = "items";
    private static final int MAX_ITEMS = 10;
    private static final Gson GSON = new Gson();
    /**
     * The TypeToken keeps the generic type, so Gson builds an ArrayList of Item rather than a raw
     * list, and record can insert and remove on the result.
     */
    private static final Type ITEM_LIST_TYPE = new TypeToken<ArrayList<Item>>() {}.getType();

    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_PRODUCT = "product";

    public static void recordVideo(Context context, Video video) {
        // Ids of zero or below are never recorded, so they never appear in getItems.
        if (context == null || video == null || video.getId() <= 0) {
            return;
        }
        Item item = new Item(TYPE_VIDEO, video.getId(), video.getTitle(), video.getCoverUrl(), System.currentTimeMillis());
        record(context, item);
    }

    public static void recordProduct(Context context, Product product) {
        if (context == null || product == null || product.getId() <= 0) {
            return;
        }
        String cover = product.getCoverImage();
        // Falls back to the first gallery image only when the cover is null or blank; with no
        // images either, the stored cover stays as it was, possibly null.
        if ((cover == null || cover.trim().isEmpty()) && product.getImages() != null && !product.getImages().isEmpty()) {
            cover = product.getImages().get(0);
        }
        Item item = new Item(TYPE_PRODUCT, product.getId(), product.getTitle(), cover, System.currentTimeMillis());
        record(context, item);
    }

    public static List<Item> getItems(Context context) {
        if (context == null) {
            return new ArrayList<>();
        }
        // A missing key reads as an empty array. Corrupt JSON, or JSON that parses to null, also
        // yields a new empty list, so callers always get a non-null list they can modify.
        String json = prefs(context).getString(KEY_ITEMS, "[]");
        try {
            List<Item> items = GSON.fromJson(json, ITEM_LIST_TYPE);
            return items != null ? items : new ArrayList<>();
        } catch (Exception ignored) {
            return new ArrayList<>();
        }
    }

    private static void record(Context context, Item item) {
        List<Item> items = getItems(context);
        Iterator<Item> iterator = items.iterator();
        while (iterator.hasNext()) {
            Item existing = iterator.next();
            // Entries match on type plus id, so a video and a product with the same id are kept
            // apart; stopping after the first match works because record never stores two entries
            // with the same key.
            if (item.type.equals(existing.type) && item.id == existing.id) {
                iterator.remove();
                break;
            }
        }
        items.add(0, item);
        // Example: with ten stored items and a new key, the list grows to eleven and the oldest,
        // last entry is dropped.
        while (items.size() > MAX_ITEMS) {
            items.remove(items.size() - 1);
        }
        // The whole array is rewritten on every record, and apply persists it asynchronously.
        prefs(context).edit().putString(KEY_ITEMS, GSON.toJson(items)).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Public fields and the no-argument constructor let Gson fill items when reading the array
     * back.
     */
    public static class Item {
        public String type;
        public int id;
        public String title;
        public String coverUrl;
        public long updatedAt;

        public Item() {
        }

        public Item(String type, int id, String title, String coverUrl, long updatedAt) {
            this.type = type;
            this.id = id;
            this.title = title;
            this.coverUrl = coverUrl;
            this.updatedAt = updatedAt;
        }
    }
}
