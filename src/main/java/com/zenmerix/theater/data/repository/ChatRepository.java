/*
 * Talks to the chat backend in two ways. Blocking Retrofit calls list conversations, load history
 * and send a message, each returning a Result. A Socket.IO connection pushes incoming messages,
 * history and errors to a ChatCallback. connect must run before the socket methods; these only
 * emit events, and their results arrive later through the callback. A REST error that looks like
 * an invalid token clears the stored session.
 */
package com.zenmerix.theater.data.repository;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenmerix.theater.data.api.ApiClient;
import com.zenmerix.theater.data.api.ChatApi;
import com.zenmerix.theater.data.api.NetworkClientFactory;
import com.zenmerix.theater.data.model.ChatConversation;
import com.zenmerix.theater.data.model.Message;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.thread.EventThread;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Response;

public class ChatRepository {
    private static final String TAG = "ChatRepository";
    private final Gson gson = new Gson();
    /**
     * Null before connect and after disconnect; both socket methods check it and connected()
     * before emitting.
     */
    private Socket socket;
    /**
     * Kept for the checks in the send methods. The socket handlers capture the callback passed to
     * connect instead.
     */
    private ChatCallback callback;

    /**
     * The socket event handlers call these methods on the Socket.IO event thread. The
     * not-connected and send-failure errors arrive on the caller's thread.
     */
    public interface ChatCallback {
        void onConnected();
        void onDisconnected();
        void onMessageReceived(Message message);
        void onHistoryLoaded(List<Message> messages);
        void onError(String error);
    }

    public Result<List<ChatConversation>> getConversations() {
        try {
            Response<ChatApi.ConversationsResponse> response = ApiClient.getChatApi().getConversations().execute();
            if (response.isSuccessful() && response.body() != null) {
                // A successful response with no conversations list yields null data and a null
                // error, which isSuccess reports as not successful.
                return new Result<>(response.body().getConversations(), null);
            }
            return new Result<>(null, parseError(response));
        } catch (IOException e) {
            return new Result<>(null, "网络连接失败: " + e.getMessage());
        }
    }

    public Result<List<Message>> loadHistory(Integer otherUserId, int page, int perPage) {
        try {
            Response<ChatApi.HistoryResponse> response = ApiClient.getChatApi()
                    .getHistory(otherUserId, page, perPage)
                    .execute();
            if (response.isSuccessful() && response.body() != null) {
                return new Result<>(response.body().getMessages(), null);
            }
            return new Result<>(null, parseError(response));
        } catch (IOException e) {
            return new Result<>(null, "网络连接失败: " + e.getMessage());
        }
    }

    /**
     * Product context is added only when productId is set, and the title only when it has
     * non-blank text. For example, productId 7 with title "  " sends content, context_type product
     * and context_id 7, but no context_title. sendSocketMessage builds the same shape.
     */
    public Result<Message> sendMessageRest(String content, Integer receiverId, Integer productId, String productTitle) {
        try {
            Map<String, Object> body = new HashMap<>();
            body.put("content", content);
            if (receiverId != null) body.put("receiver_id", receiverId);
            if (productId != null) {
                body.put("context_type", "product");
                body.put("context_id", productId);
                if (productTitle != null && !productTitle.trim().isEmpty()) {
                    body.put("context_title", productTitle);
                }
            }
            Response<ChatApi.MessageResponse> response = ApiClient.getChatApi().sendMessage(body).execute();
            if (response.isSuccessful() && response.body() != null) {
                return new Result<>(response.body().getMessage(), null);
            }
            return new Result<>(null, parseError(response));
        } catch (IOException e) {
            return new Result<>(null, "网络连接失败: " + e.getMessage());
        }
    }

    public void connect(ChatCallback callback) {
        // The handlers below refer to this parameter, so a later connect with another callback
        // does not redirect this socket's events.
        this.callback = callback;
        try {
            IO.Options options = new IO.Options();
            // forceNew gives each connect its own manager, reconnection stops after 5 attempts,
            // and the connect timeout is 10000 ms.
            options.forceNew = true;
            options.reconnection = true;
            options.reconnectionAttempts = 5;
            options.timeout = 10000;

            // One OkHttp client serves both the HTTP polling transport and the WebSocket
            // transport.
            OkHttpClient client = NetworkClientFactory.create();
            options.callFactory = client;
            options.webSocketFactory = client;

            String token = ApiClient.getTokenManager().getToken();
            // Without a stored token the handshake carries no query; with one, the token goes in
            // the query string after a Bearer prefix.
            if (token != null) {
                options.query = "token=Bearer " + token;
            }

            socket = IO.socket(ApiClient.getServerUrl(), options);

            socket.on(Socket.EVENT_CONNECT, args -> {
                Log.d(TAG, "Socket connected");
                if (callback != null) callback.onConnected();
            });

            socket.on(Socket.EVENT_DISCONNECT, args -> {
                Log.d(TAG, "Socket disconnected");
                if (callback != null) callback.onDisconnected();
            });

            socket.on(Socket.EVENT_CONNECT_ERROR, args -> {
                // Reports the first argument's text, or a fixed fallback when the event carries no
                // argument.
                String error = args.length > 0 ? args[0].toString() : "连接失败";
                Log.e(TAG, "Socket connect error: " + error);
                if (callback != null) callback.onError(error);
            });

            // Only logged; the callback is not told of this event.
            socket.on("connected", args -> {
                Log.d(TAG, "Authenticated: " + (args.length > 0 ? args[0] : ""));
            });

            // Expects a JSON object as the first argument. A missing argument, another type or a
            // Gson failure is only logged, so the callback never learns of a dropped message.
            socket.on("receive_message", args -> {
                try {
                    JSONObject json = (JSONObject) args[0];
                    Message message = gson.fromJson(json.toString(), Message.class);
                    if (callback != null) callback.onMessageReceived(message);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse message: " + e.getMessage());
                }
            });

            // The payload must be an object with a messages array. A TypeToken is needed because
            // Gson cannot take a generic List type as a plain class.
            socket.on("chat_history", args -> {
                try {
                    JSONObject data = (JSONObject) args[0];
                    JSONArray messagesJson = data.getJSONArray("messages");
                    Type listType = new TypeToken<List<Message>>() {}.getType();
                    List<Message> messages = gson.fromJson(messagesJson.toString(), listType);
                    if (callback != null) callback.onHistoryLoaded(messages);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse history: " + e.getMessage());
                }
            });

            // Unlike the other handlers, a payload that cannot be read still reaches onError with
            // a fixed fallback text, the same one used when message is absent.
            socket.on("error", args -> {
                try {
                    JSONObject error = (JSONObject) args[0];
                    String msg = error.optString("message", "未知错误");
                    if (callback != null) callback.onError(msg);
                } catch (Exception e) {
                    if (callback != null) callback.onError("未知错误");
                }
            });

            socket.connect();

        } catch (URISyntaxException e) {
            // Only a malformed server URL lands here; failures while connecting arrive through
            // EVENT_CONNECT_ERROR instead.
            Log.e(TAG, "Socket URI error: " + e.getMessage());
            if (callback != null) callback.onError("连接配置错误: " + e.getMessage());
        }
    }

    public void sendSocketMessage(String content, Integer receiverId, Integer productId, String productTitle) {
        // Reports through the callback instead of throwing; with no callback set, the call is
        // dropped.
        if (socket == null || !socket.connected()) {
            if (callback != null) callback.onError("未连接到聊天服务器");
            return;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("content", content);
            if (receiverId != null) data.put("receiver_id", receiverId);
            if (productId != null) {
                data.put("context_type", "product");
                data.put("context_id", productId);
                if (productTitle != null && !productTitle.trim().isEmpty()) {
                    data.put("context_title", productTitle);
                }
            }
            socket.emit("send_message", data);
        } catch (Exception e) {
            Log.e(TAG, "Failed to send message: " + e.getMessage());
            if (callback != null) callback.onError("发送失败: " + e.getMessage());
        }
    }

    /**
     * The requested page arrives later through onHistoryLoaded. A failure while building the
     * request is only logged, unlike in sendSocketMessage.
     */
    public void getHistory(Integer otherUserId, int page, int perPage) {
        if (socket == null || !socket.connected()) {
            if (callback != null) callback.onError("未连接到聊天服务器");
            return;
        }
        try {
            JSONObject data = new JSONObject();
            if (otherUserId != null) data.put("other_user_id", otherUserId);
            data.put("page", page);
            data.put("per_page", perPage);
            socket.emit("get_history", data);
        } catch (Exception e) {
            Log.e(TAG, "Failed to get history: " + e.getMessage());
        }
    }

    /**
     * The socket closes on its event thread, and the listeners are removed there after it, so the
     * callback still gets onDisconnected. The socket is then nulled, so sends report not connected.
     */
    public void disconnect() {
        if (socket != null) {
            // Kept in a local because the field is cleared below before the queued listener
            // removal runs on the event thread.
            Socket closing = socket;
            closing.disconnect();
            EventThread.exec(closing::off);
            socket = null;
        }
    }

    /**
     * Reads the error body once as JSON and takes the first non-empty value of error, message and
     * msg; optString gives an empty string for a missing key. A body that is not JSON lands in the
     * catch and produces the HTTP-code text.
     */
    private String parseError(Response<?> response) {
        try {
            if (response.errorBody() != null) {
                String raw = response.errorBody().string();
                JSONObject json = new JSONObject(raw);
                String error = json.optString("error");
                if (error == null || error.isEmpty()) {
                    error = json.optString("message");
                }
                if (error == null || error.isEmpty()) {
                    error = json.optString("msg");
                }
                // On an auth failure the stored session is cleared and a fixed re-login message
                // replaces the server's text. For example, a 401 with {"error":"x"} yields that
                // message, not x.
                if (isInvalidAuthError(response.code(), error)) {
                    if (ApiClient.getTokenManager() != null) {
                        ApiClient.getTokenManager().clearSession();
                    }
                    return "登录状态已失效，请重新登录";
                }
                if (error != null && !error.isEmpty()) {
                    return error;
                }
            }
        } catch (Exception ignored) {}
        return "请求失败 (HTTP " + response.code() + ")";
    }

    /**
     * Any 401 counts, as does a message containing one of the listed phrases in any case,
     * including the bare substring jwt. Since optString gives empty rather than null, a 401 whose
     * body has none of the three keys still counts.
     */
    private boolean isInvalidAuthError(int code, String error) {
        if (error == null) return false;
        String lower = error.toLowerCase();
        return code == 401
                || lower.contains("signature verification failed")
                || lower.contains("subject must be a string")
                || lower.contains("token has expired")
                || lower.contains("invalid token")
                || lower.contains("jwt");
    }

    /**
     * Same shape as AuthRepository.Result, but the constructor is package-private, so only classes
     * in this package can build one.
     */
    public static class Result<T> {
        public final T data;
        public final String error;
        Result(T data, String error) {
            this.data = data;
            this.error = error;
        }
        public boolean isSuccess() { return data != null && error == null; }
    }
}
