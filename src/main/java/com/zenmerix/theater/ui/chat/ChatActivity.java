/*
 * Runs a chat screen. onCreate reads the conversation partner and the optional product context
 * from the Intent extras, and it requires a login. It first loads history over REST on a
 * background thread, then opens a live connection whose callbacks are posted to the main thread.
 * Sending also goes over REST, and the returned message is merged by id. The messages list is the
 * same object the ChatAdapter renders, and it is only changed inside main-thread runnables, each
 * followed by an adapter notify call. loadHistory must run before connectChat, because it creates
 * chatRepository.
 */
package com.zenmerix.theater.ui.chat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmerix.theater.R;
import com.zenmerix.theater.data.model.Message;
import com.zenmerix.theater.data.model.User;
import com.zenmerix.theater.data.repository.AuthRepository;
import com.zenmerix.theater.data.repository.ChatRepository;
import com.zenmerix.theater.ui.profile.LoginActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChatActivity extends AppCompatActivity {
    public static final String EXTRA_TITLE = "chat_title";
    public static final String EXTRA_OTHER_USER_ID = "chat_other_user_id";
    public static final String EXTRA_PRODUCT_ID = "chat_product_id";
    public static final String EXTRA_PRODUCT_TITLE = "chat_product_title";

    private RecyclerView recyclerView;
    private EditText inputText;
    private ImageButton sendBtn;
    private ImageView backBtn;
    private TextView titleText;
    private ChatAdapter adapter;

    private ChatRepository chatRepository;
    private final List<Message> messages = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Stays 0 when no cached user exists. The adapter's side-of-bubble choice and
     * isRelevantMessage both compare against it.
     */
    private int myUserId;
    /**
     * A null value means no specific partner; the title then falls back to a fixed default, and
     * history and sending get a null partner id.
     */
    private Integer otherUserId;
    private Integer productId;
    private String productTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        recyclerView = findViewById(R.id.recycler_messages);
        inputText = findViewById(R.id.edit_message);
        sendBtn = findViewById(R.id.btn_send);
        backBtn = findViewById(R.id.btn_back);
        titleText = findViewById(R.id.text_chat_title);

        // getIntExtra cannot return null, so hasExtra decides between absent and present. A
        // present but non-positive id, such as 0, is then turned back into null.
        otherUserId = getIntent().hasExtra(EXTRA_OTHER_USER_ID)
                ? getIntent().getIntExtra(EXTRA_OTHER_USER_ID, 0) : null;
        if (otherUserId != null && otherUserId <= 0) {
            otherUserId = null;
        }
        productId = getIntent().hasExtra(EXTRA_PRODUCT_ID)
                ? getIntent().getIntExtra(EXTRA_PRODUCT_ID, 0) : null;
        if (productId != null && productId <= 0) {
            productId = null;
        }
        productTitle = getIntent().getStringExtra(EXTRA_PRODUCT_TITLE);

        AuthRepository authRepo = new AuthRepository();
        // Bails out before any listener or network call is set up. chatRepository therefore stays
        // null, which onDestroy checks for.
        if (!authRepo.isLoggedIn()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        User user = authRepo.getCachedUser();
        if (user != null) {
            myUserId = user.getId();
        }

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        titleText.setText(title != null && !title.trim().isEmpty() ? title : "平台客服");

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Pins short conversations to the bottom of the screen, where the newest message sits.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter keeps this same list reference, so later edits to messages show up only
        // after the matching notify call.
        adapter = new ChatAdapter(messages, myUserId);
        recyclerView.setAdapter(adapter);

        sendBtn.setOnClickListener(v -> sendMessage());

        backBtn.setOnClickListener(v -> finish());

        // Pre-fills the input with a product enquiry draft. Setting the selection to the draft
        // length puts the cursor after the text so the user can keep typing.
        if (productTitle != null && !productTitle.trim().isEmpty()) {
            String draft = "你好，我想咨询这个商品：" + productTitle;
            inputText.setText(draft);
            inputText.setSelection(draft.length());
        }

        loadHistory();
        connectChat();
    }

    private void loadHistory() {
        // connectChat and sendMessage both use this field, so it must be assigned here before
        // connectChat runs.
        chatRepository = new ChatRepository();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            ChatRepository.Result<List<Message>> result =
                    chatRepository.loadHistory(otherUserId, 1, 80);

            // RecyclerView and the shared list may only be touched on the main thread, so the
            // result is handed over through mainHandler.
            mainHandler.post(() -> {
                if (result.isSuccess()) {
                    // Replaces the whole list, which includes any message the live connection
                    // added before this result arrived.
                    messages.clear();
                    if (result.data != null) {
                        messages.addAll(result.data);
                    }
                    adapter.notifyDataSetChanged();
                    if (!messages.isEmpty()) {
                        recyclerView.scrollToPosition(messages.size() - 1);
                    }
                } else if (result.error != null) {
                    Toast.makeText(ChatActivity.this, result.error, Toast.LENGTH_SHORT).show();
                    // An expired session logs out, opens the login screen and closes this one,
                    // instead of leaving the chat unusable.
                    if (isSessionExpired(result.error)) {
                        new AuthRepository().logout();
                        startActivity(new Intent(ChatActivity.this, LoginActivity.class));
                        finish();
                    }
                }
            });
        });
        executor.shutdown();
    }

    private void connectChat() {
        chatRepository.connect(new ChatRepository.ChatCallback() {
            @Override
            public void onConnected() {
                mainHandler.post(() -> {
                });
            }

            @Override
            public void onMessageReceived(Message message) {
                mainHandler.post(() -> {
                    // The connection can deliver messages from other conversations; those are
                    // dropped here before they reach the list.
                    if (!isRelevantMessage(message)) {
                        return;
                    }
                    addOrUpdateMessage(message);
                });
            }

            @Override
            public void onHistoryLoaded(List<Message> history) {
                // Live history replaces the list wholesale, just as the REST history does.
                mainHandler.post(() -> {
                    messages.clear();
                    messages.addAll(history);
                    adapter.notifyDataSetChanged();
                    if (!messages.isEmpty()) {
                        recyclerView.scrollToPosition(messages.size() - 1);
                    }
                });
            }

            @Override
            public void onError(String error) {
                mainHandler.post(() -> {
                    // Transport noise is ignored, and other errors only show while the list is
                    // empty, so an ongoing conversation is not interrupted by toasts.
                    if (isTransientSocketError(error)) {
                        return;
                    }
                    if (messages.isEmpty()) {
                        Toast.makeText(ChatActivity.this, error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onDisconnected() {
                mainHandler.post(() -> {
                });
            }
        });
    }

    private void sendMessage() {
        String content = inputText.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            return;
        }

        // Disabling the button until the result is posted back stops a double tap from sending the
        // same text twice.
        sendBtn.setEnabled(false);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            ChatRepository.Result<Message> result =
                    chatRepository.sendMessageRest(content, otherUserId, productId, productTitle);
            mainHandler.post(() -> {
                sendBtn.setEnabled(true);
                if (result.isSuccess()) {
                    inputText.setText("");
                    if (result.data != null) {
                        addOrUpdateMessage(result.data);
                    }
                    // Clearing the product context attaches it only to the first message that is
                    // sent successfully; later messages go out without it.
                    productId = null;
                    productTitle = null;
                } else {
                    // Falls back to a generic failure text when the repository gives no error
                    // message.
                    Toast.makeText(ChatActivity.this,
                            result.error != null ? result.error : "发送失败",
                            Toast.LENGTH_SHORT).show();
                    if (isSessionExpired(result.error)) {
                        new AuthRepository().logout();
                        startActivity(new Intent(ChatActivity.this, LoginActivity.class));
                        finish();
                    }
                }
            });
        });
        // The thread ends once this task is done, as no other task is queued.
        executor.shutdown();
    }

    /**
     * Detection relies on a fixed phrase appearing anywhere in the error text, so a change in the
     * server's wording would stop the logout redirect.
     */
    private boolean isSessionExpired(String error) {
        return error != null && error.contains("登录状态已失效");
    }

    // Socket transport errors that are not worth showing to the user
    private boolean isTransientSocketError(String error) {
        // A null error counts as transient and is silently ignored. For example, "Connection
        // refused" becomes "connection refused" after lowercasing, matches "connection" and is
        // ignored. The match is a plain substring test, so any error that mentions "closed" is
        // ignored as well.
        if (error == null) {
            return true;
        }
        String lower = error.toLowerCase();
        return lower.contains("xhr poll")
                || lower.contains("websocket")
                || lower.contains("timeout")
                || lower.contains("transport")
                || lower.contains("connection")
                || lower.contains("closed");
    }

    private boolean isRelevantMessage(Message message) {
        if (message == null) {
            return false;
        }
        if (otherUserId == null) {
            return message.getSenderId() == myUserId || message.getReceiverId() == myUserId;
        }
        return message.getSenderId() == otherUserId
                || message.getReceiverId() == otherUserId
                || message.getSenderId() == myUserId;
    }

    /**
     * Deduplicates by id with a linear scan, so a message already added from the send result and
     * echoed back by the live connection replaces its old entry instead of appearing twice. Both
     * branches scroll to the last item.
     */
    private void addOrUpdateMessage(Message message) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getId() == message.getId()) {
                messages.set(i, message);
                adapter.notifyItemChanged(i);
                recyclerView.smoothScrollToPosition(messages.size() - 1);
                return;
            }
        }
        messages.add(message);
        adapter.notifyItemInserted(messages.size() - 1);
        recyclerView.smoothScrollToPosition(messages.size() - 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // chatRepository is null when onCreate finished early for a logged-out user.
        if (chatRepository != null) {
            chatRepository.disconnect();
        }
    }
}
