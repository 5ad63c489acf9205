/*
 * Shows one row per conversation with avatar text, title, preview, time and an unread badge, and
 * forwards a tapped row's conversation to the listener. The caller owns the list and must call
 * notify methods after changing it. The time uses the same character cut as the message adapter,
 * but falls back to a fixed label instead of an empty string.
 */
package com.zenmerix.theater.ui.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmerix.theater.R;
import com.zenmerix.theater.data.model.ChatConversation;

import java.util.List;

public class ChatConversationAdapter extends RecyclerView.Adapter<ChatConversationAdapter.ViewHolder> {
    /**
     * The caller's list, read at bind time; it is not copied.
     */
    private final List<ChatConversation> conversations;
    private final OnConversationClickListener listener;

    /**
     * Receives the exact ChatConversation object bound to the tapped row.
     */
    public interface OnConversationClickListener {
        void onConversationClick(ChatConversation conversation);
    }

    public ChatConversationAdapter(List<ChatConversation> conversations, OnConversationClickListener listener) {
        this.conversations = conversations;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_chat_conversation, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ChatConversation conversation = conversations.get(position);
        holder.avatarText.setText(conversation.getAvatarText());
        holder.titleText.setText(conversation.getTitle());
        holder.previewText.setText(conversation.getPreview());
        holder.timeText.setText(formatTime(conversation.getLastMessageAt()));

        // Visibility is set in both branches because a recycled holder may still show the badge
        // from an earlier row. A count of 0 or below hides it. Above 99 the badge is capped, so
        // 150 shows "99+" while 7 shows "7".
        int unread = conversation.getUnreadCount();
        if (unread > 0) {
            holder.unreadText.setVisibility(View.VISIBLE);
            holder.unreadText.setText(unread > 99 ? "99+" : String.valueOf(unread));
        } else {
            holder.unreadText.setVisibility(View.GONE);
        }

        // The lambda captures this bind's conversation, and rebinding replaces it. With a null
        // listener, taps do nothing.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onConversationClick(conversation);
            }
        });
    }

    @Override
    public int getItemCount() {
        return conversations.size();
    }

    /**
     * Returns "HH:mm" from a yyyy-MM-ddTHH:mm:ss style string. A null or too-short value shows a
     * fixed fallback label instead of a blank.
     */
    private String formatTime(String isoTime) {
        if (isoTime == null || isoTime.length() < 16) {
            return "刚刚";
        }
        try {
            return isoTime.substring(11, 16);
        } catch (Exception e) {
            return "刚刚";
        }
    }

    /**
     * The item_chat_conversation layout must define all five ids, or the matching field stays null
     * and binding fails.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView avatarText;
        TextView titleText;
        TextView previewText;
        TextView timeText;
        TextView unreadText;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            avatarText = itemView.findViewById(R.id.text_avatar);
            titleText = itemView.findViewById(R.id.text_title);
            previewText = itemView.findViewById(R.id.text_preview);
            timeText = itemView.findViewById(R.id.text_time);
            unreadText = itemView.findViewById(R.id.text_unread);
        }
    }
}
