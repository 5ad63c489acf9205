package com.zenmerix.theater.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one chat message, from REST and from the socket alike. Ids read as 0 when absent.
 */
public class Message {
    private int id;

    @SerializedName("sender_id")
    private int senderId;

    @SerializedName("receiver_id")
    private int receiverId;

    private String content;

    @SerializedName("context_type")
    private String contextType;

    @SerializedName("context_title")
    private String contextTitle;

    @SerializedName("created_at")
    private String createdAt;

    public Message() {}

    public int getId() { return id; }
    public int getSenderId() { return senderId; }
    public int getReceiverId() { return receiverId; }
    /**
     * Null content becomes an empty string so it can be shown directly.
     */
    public String getContent() { return content != null ? content : ""; }
    public String getContextType() { return contextType; }
    public String getContextTitle() { return contextTitle; }
    public String getCreatedAt() { return createdAt; }
    /**
     * True when the given user sent this message.
     */
    public boolean isFromMe(int myUserId) { return senderId == myUserId; }
}
