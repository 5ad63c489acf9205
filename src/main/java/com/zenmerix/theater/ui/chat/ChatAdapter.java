/*
 * Renders the shared message list for the chat screen; the caller owns the list, changes it and
 * tells the adapter. Each row gets one of two view types, from isFromMe with the stored user id,
 * and each type inflates its own bubble layout. Binding builds the text, prefixed with product
 * context when there is any, and cuts a clock time out of the timestamp.
 */
package com.zenmerix.theater.ui.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmerix.theater.R;
import com.zenmerix.theater.data.model.Message;

import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ViewHolder> {
    private static final int TYPE_MY_MESSAGE = 0;
    private static final int TYPE_OTHER_MESSAGE = 1;

    /**
     * This is the caller's list itself, not a copy, so the adapter only reflects it after a notify
     * call.
     */
    private final List<Message> messages;
    private final int myUserId;

    public ChatAdapter(List<Message> messages, int myUserId) {
        this.messages = messages;
        this.myUserId = myUserId;
    }

    @Override
    public int getItemViewType(int position) {
        Message message = messages.get(position);
        return message.isFromMe(myUserId) ? TYPE_MY_MESSAGE : TYPE_OTHER_MESSAGE;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layoutRes = viewType == TYPE_MY_MESSAGE 
                ? R.layout.item_message_self 
                : R.layout.item_message_other;
        
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutRes, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Message message = messages.get(position);
        holder.contentText.setText(formatContent(message));
        holder.timeText.setText(formatTime(message.getCreatedAt()));
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Takes characters 11 to 15 of a timestamp shaped like yyyy-MM-ddTHH:mm:ss, which gives
     * "HH:mm". Strings shorter than 16 characters, and null, show an empty time.
     */
    private String formatTime(String isoTime) {
        if (isoTime == null || isoTime.length() < 16) {
            return "";
        }
        try {
            return isoTime.substring(11, 16);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Only a product context with a non-empty title adds a first line made of a fixed label and
     * the title, with the content below it. "product".equals also tolerates a null context type.
     */
    private String formatContent(Message message) {
        if ("product".equals(message.getContextType())
                && message.getContextTitle() != null
                && !message.getContextTitle().isEmpty()) {
            return "商品咨询：" + message.getContextTitle() + "\n" + message.getContent();
        }
        return message.getContent();
    }

    /**
     * Both bubble layouts must contain text_message_content and text_message_time; a missing id
     * leaves a null view, and binding would fail on it.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView contentText;
        TextView timeText;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            contentText = itemView.findViewById(R.id.text_message_content);
            timeText = itemView.findViewById(R.id.text_message_time);
        }
    }
}
