/*
 * Holds one entry of the chat conversation list as Gson builds it from JSON, mapping snake_case
 * keys onto fields through @SerializedName and exposing them through read-only getters.
 */
package com.zenmerix.theater.data.model;

import com.google.gson.annotations.SerializedName;

public class ChatConversation {
    private String id;

    @SerializedName("other_user_id")
    private Integer otherUserId;

    private String title;

    @SerializedName("is_service")
    private boolean service;

    @SerializedName("last_message_at")
    private String lastMessageAt;

    private String preview;

    @SerializedName("unread_count")
    private int unreadCount;

    @SerializedName("avatar_text")
    private String avatarText;

    @SerializedName("avatar_url")
    private String avatarUrl;

    public ChatConversation() {}

    public String getId() { return id; }
    public Integer getOtherUserId() { return otherUserId; }
    /**
     * A null title reads as a fixed Chinese label, but only null falls back, so an empty title is
     * returned as it is.
     */
    public String getTitle() { return title != null ? title : "平台客服"; }
    /**
     * Unlike the title, an empty avatar text also falls back, here to a fixed character written as
     * a surrogate-pair escape.
     */
    public String getAvatarText() { return avatarText != null && !avatarText.isEmpty() ? avatarText : "\uD83C\uDFA7"; }
    public String getAvatarUrl() { return avatarUrl; }
    public String getPreview() { return preview != null ? preview : ""; }
    public String getLastMessageAt() { return lastMessageAt; }
    public int getUnreadCount() { return unreadCount; }
    public boolean isService() { return service; }
}
