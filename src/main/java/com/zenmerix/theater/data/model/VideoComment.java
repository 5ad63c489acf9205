/*
 * Holds one comment on a video as Gson reads it from JSON, with read-time fallbacks so that the
 * display name and the text are never null.
 */
package com.zenmerix.theater.data.model;

import com.google.gson.annotations.SerializedName;

public class VideoComment {
    private int id;

    @SerializedName("video_id")
    private int videoId;

    @SerializedName("user_id")
    private int userId;

    @SerializedName("user_nickname")
    private String userNickname;

    @SerializedName("user_avatar_url")
    private String userAvatarUrl;

    private String content;

    @SerializedName("created_at")
    private String createdAt;

    public int getId() { return id; }
    public int getVideoId() { return videoId; }
    public int getUserId() { return userId; }
    /**
     * A null, empty or whitespace-only nickname becomes a fixed prefix followed by the user id, so
     * user id 42 reads as 用户42. A missing user_id gives 0.
     */
    public String getUserNickname() {
        return userNickname == null || userNickname.trim().isEmpty() ? "用户" + userId : userNickname;
    }
    public String getUserAvatarUrl() { return userAvatarUrl; }
    public String getContent() { return content == null ? "" : content; }
    public String getCreatedAt() { return createdAt; }
}
