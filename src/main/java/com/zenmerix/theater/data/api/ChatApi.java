/*
 * Retrofit declarations for chat: the conversation list, one thread's paged history and sending a
 * message, all relative to the /api/ base that ApiClient sets. The nested classes are Gson reply
 * targets. The two list wrappers fall back to an immutable empty list, so a reply without the
 * array reads as no items, while MessageResponse can return null.
 */
package com.zenmerix.theater.data.api;

import com.zenmerix.theater.data.model.ChatConversation;
import com.zenmerix.theater.data.model.Message;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ChatApi {
    @GET("chat/conversations")
    Call<ConversationsResponse> getConversations();

    /**
     * A null otherUserId leaves the parameter out, which means the platform service thread.
     */
    @GET("chat/history")
    Call<HistoryResponse> getHistory(@Query("other_user_id") Integer otherUserId,
                                     @Query("page") int page,
                                     @Query("per_page") int perPage);

    /**
     * Body: content, and optionally receiver_id, context_type, context_id, context_title.
     */
    @POST("chat/send")
    Call<MessageResponse> sendMessage(@Body Map<String, Object> body);

    /**
     * Unwraps the conversations array, so callers get a list even when the key is missing.
     */
    class ConversationsResponse {
        private List<ChatConversation> conversations;

        public List<ChatConversation> getConversations() {
            return conversations != null ? conversations : Collections.emptyList();
        }
    }

    class HistoryResponse {
        private List<Message> messages;

        public List<Message> getMessages() { return messages != null ? messages : Collections.emptyList(); }
    }

    /**
     * Reply of sendMessage; getMessage is null when the key is absent.
     */
    class MessageResponse {
        private Message message;

        public Message getMessage() { return message; }
    }
}
