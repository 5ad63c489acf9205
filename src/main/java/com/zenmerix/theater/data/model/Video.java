package com.zenmerix.theater.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

/**
 * Gson model of a catalogue video. Text getters never return null except the two URLs.
 */
public class Video {
    private int id;
    private String title;
    private String description;

    @SerializedName("cover_url")
    private String coverUrl;

    @SerializedName("video_url")
    private String videoUrl;

    /**
     * Play count; a long so large counts still parse.
     */
    private long views;

    /**
     * Length in seconds.
     */
    private int duration;

    @SerializedName("is_vip")
    private boolean vip;

    public Video() {}

    public int getId() { return id; }
    public String getTitle() { return title != null ? title : ""; }
    public String getDescription() { return description != null ? description : ""; }
    public String getCoverUrl() { return coverUrl; }
    public String getVideoUrl() { return videoUrl; }
    public boolean isVip() { return vip; }

    /**
     * Below 10000 the plain count; from 10000 one decimal with 万, from 100000000 with 亿. For
     * example 9999 gives "9999", 12345 gives "1.2万", 150000000 gives "1.5亿".
     */
    public String getViewsFormatted() {
        if (views >= 100_000_000L) return String.format(Locale.US, "%.1f亿", views / 100_000_000.0);
        if (views >= 10_000L) return String.format(Locale.US, "%.1f万", views / 10_000.0);
        return String.valueOf(Math.max(0, views));
    }

    /**
     * "mm:ss", or "h:mm:ss" from one hour on; zero or negative gives "00:00". For example 65
     * gives "01:05" and 3725 gives "1:02:05".
     */
    public String getDurationFormatted() {
        int total = Math.max(0, duration);
        int hours = total / 3600;
        int minutes = (total % 3600) / 60;
        int seconds = total % 60;
        if (hours > 0) return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
