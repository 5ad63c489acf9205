/*
 * Shows the conversation list for the signed-in account and opens a chat screen when an entry is
 * tapped. onCreateView binds the RecyclerView to an adapter that shares the conversations list,
 * and onResume calls loadConversations each time the fragment becomes visible. Signed out, it
 * shows a login prompt; signed in, it fetches on a background thread and posts the result back to
 * the main thread through mainHandler. onDestroyView nulls the view fields, and the posted
 * callback checks them so a late result is dropped. Accounts that pass isCustomerServiceUser get
 * different empty-state text and section title.
 */
package com.zenmerix.theater.ui.chat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmerix.theater.R;
import com.zenmerix.theater.data.model.ChatConversation;
import com.zenmerix.theater.data.model.User;
import com.zenmerix.theater.data.repository.AuthRepository;
import com.zenmerix.theater.data.repository.ChatRepository;
import com.zenmerix.theater.ui.profile.LoginActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 消息 Fragment：查看平台客服对话，并管理员接待用户。
 */
public class ChatFragment extends Fragment {

    /**
     * The adapter holds this same list instance, so it is always changed in place (clear/addAll)
     * and followed by notifyDataSetChanged, never replaced.
     */
    private final List<ChatConversation> conversations = new ArrayList<>();
    /**
     * Bound to the main looper so results from the background fetch can touch views.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ChatRepository chatRepository = new ChatRepository();

    private AuthRepository authRepository;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private TextView sectionText;
    private ChatConversationAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        authRepository = new AuthRepository();
        recyclerView = view.findViewById(R.id.recycler_conversations);
        emptyText = view.findViewById(R.id.text_chat_empty);
        sectionText = view.findViewById(R.id.text_chat_section);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ChatConversationAdapter(conversations, this::openConversation);
        recyclerView.setAdapter(adapter);

        return view;
    }

    /** 从接口加载对话列表。 */
    private void loadConversations() {
        // onResume can run when the view fields are null, since onDestroyView clears them.
        if (emptyText == null || recyclerView == null) return;

        // Signed out: drop any list left from an earlier account and show the prompt without
        // calling the network.
        if (!authRepository.isLoggedIn()) {
            conversations.clear();
            adapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText("登录后即可联系平台客服");
            sectionText.setText("客服消息");
            return;
        }

        // Loading text stays visible until the posted callback replaces it.
        emptyText.setVisibility(View.VISIBLE);
        emptyText.setText("正在加载消息...");
        recyclerView.setVisibility(View.GONE);

        // Each load gets its own single-thread executor; getConversations blocks, so it must stay
        // off the main thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            ChatRepository.Result<List<ChatConversation>> result = chatRepository.getConversations();
            mainHandler.post(() -> {
                // The view may have been destroyed while the request was running; the nulled
                // fields tell us to skip the update.
                if (emptyText == null || recyclerView == null) return;

                if (result.isSuccess()) {
                    conversations.clear();
                    // A successful result with null data is shown as an empty list.
                    if (result.data != null) {
                        conversations.addAll(result.data);
                    }
                    adapter.notifyDataSetChanged();
                    boolean customerService = isCustomerServiceUser();
                    if (conversations.isEmpty()) {
                        emptyText.setVisibility(View.VISIBLE);
                        emptyText.setText(customerService ? "暂无用户可联系" : "暂无客服消息");
                        recyclerView.setVisibility(View.GONE);
                    } else {
                        emptyText.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                    sectionText.setText(customerService ? "客服工作台" : "客服消息");
                } else {
                    // Expiry is detected only by that phrase appearing in the error text; the
                    // account is logged out locally and LoginActivity opened, and the return skips
                    // the generic error path.
                    if (isSessionExpired(result.error)) {
                        authRepository.logout();
                        emptyText.setVisibility(View.VISIBLE);
                        emptyText.setText("登录状态已失效，请重新登录");
                        recyclerView.setVisibility(View.GONE);
                        Toast.makeText(getContext(), emptyText.getText(), Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(getActivity(), LoginActivity.class));
                        return;
                    }
                    emptyText.setVisibility(View.VISIBLE);
                    // Uses the server's error text when present, otherwise a generic failure
                    // message.
                    emptyText.setText(result.error != null ? result.error : "消息加载失败");
                    recyclerView.setVisibility(View.GONE);
                    Toast.makeText(getContext(), emptyText.getText(), Toast.LENGTH_SHORT).show();
                }
            });
        });
        // The thread ends once this task is done, as no other task is queued.
        executor.shutdown();
    }

    /** 打开与某个用户/客服的聊天详情页。 */
    private void openConversation(ChatConversation conversation) {
        // Login is re-checked at tap time because the session may have ended since the list
        // loaded.
        if (!authRepository.isLoggedIn()) {
            Toast.makeText(getContext(), "请先登录后联系客服", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtra(ChatActivity.EXTRA_TITLE, conversation.getTitle());
        // The other user id is added only when present; otherwise ChatActivity receives just the
        // title.
        if (conversation.getOtherUserId() != null) {
            intent.putExtra(ChatActivity.EXTRA_OTHER_USER_ID, conversation.getOtherUserId());
        }
        startActivity(intent);
    }

    /** 是否管理员客服账号。 */
    private boolean isCustomerServiceUser() {
        User user = authRepository.getCachedUser();
        // Needs role "admin" and a username other than "sample_owner"; for example role "admin"
        // with username "sample_owner" yields false, so that account sees the ordinary user texts.
        return user != null && "admin".equals(user.getRole()) && !"sample_owner".equals(user.getUsername());
    }

    private boolean isSessionExpired(String message) {
        return message != null && message.contains("登录状态已失效");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the list after returning from ChatActivity or
        // LoginActivity.
        loadConversations();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so pending callbacks and later loads see the view is gone.
        recyclerView = null;
        emptyText = null;
        sectionText = null;
    }
}
