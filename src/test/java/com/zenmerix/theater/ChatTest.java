/*
 * Tests the chat tab of MainActivity and the ChatActivity screen against the StandIn server,
 * started once for the class and stopped after it. Tests sign in through AuthRepository and edit
 * the session through ApiClient's token manager, and then rely on the activities seeing that
 * session. Messages from other accounts go through plain HTTP helpers (token, post, call). These
 * log in separately and never touch that session, and they check that an open chat screen receives
 * messages live through its Socket.IO connection. List rows are read through texts, which forces a
 * layout first.
 */
package com.zenmerix.theater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zenmerix.theater.data.api.ApiClient;
import com.zenmerix.theater.data.api.NetworkClientFactory;
import com.zenmerix.theater.data.repository.AuthRepository;
import com.zenmerix.theater.ui.chat.ChatActivity;
import com.zenmerix.theater.ui.profile.LoginActivity;
import com.zenmerix.theater.ui.shop.ProductDetailActivity;

import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 8 and 9: the chat tab and the chat screen, live over Socket.IO, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Base URL returned by StandIn.start; call prefixes every raw REST path with it.
     */
    private static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        url = StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    @Test
    public void chatTabPromptsLoginWhenSignedOutThenListsTheServiceConversation() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = chatTab(controller.get());
        TextView empty = main.findViewById(R.id.text_chat_empty);
        RecyclerView list = main.findViewById(R.id.recycler_conversations);
        // Mistake: opening the chat tab signed out shows the login prompt instead of a list.
        assertEquals("登录后即可联系平台客服", empty.getText().toString());
        assertEquals(View.GONE, list.getVisibility());

        // The login happens after the tab has already shown its signed-out state; the pause and
        // resume cycle below is what makes the test's open tab load again with the new session.
        assertTrue(new AuthRepository().login("demo_user", "demo123456").isSuccess());
        controller.pause().resume();
        StandIn.waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals("客服消息", ((TextView) main.findViewById(R.id.text_chat_section)).getText().toString());
        assertEquals(List.of("平台客服"), texts(list, R.id.text_title));
        list.getChildAt(0).performClick();
        // getNextStartedActivity removes the intent from the queue, so this is the one started by
        // the row click above.
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The single service conversation opens ChatActivity with other user id 1; the default 0
        // would show the extra was missing.
        assertEquals(1, chat.getIntExtra(ChatActivity.EXTRA_OTHER_USER_ID, 0));
    }

    @Test
    public void productEnquiryDraftIsSentAndTheServiceReplyArrivesLive() throws Exception {
        assertTrue(new AuthRepository().login("demo_user", "demo123456").isSuccess());
        // Product 1 is the one whose title the draft and the enquiry text below refer to.
        ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class,
                new Intent().putExtra("product_id", 1)).setup().get();
        TextView title = detail.findViewById(R.id.text_detail_title);
        StandIn.waitFor(() -> title.getText().length() > 0);
        detail.findViewById(R.id.btn_contact_service).performClick();
        // The intent the detail screen started is passed to buildActivity, so ChatActivity
        // receives exactly the extras the app produced, including the draft text.
        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup();
        ChatActivity chat = screen.get();
        EditText input = chat.findViewById(R.id.edit_message);
        assertEquals("你好，我想咨询这个商品：无线降噪蓝牙耳机", input.getText().toString());
        RecyclerView messages = chat.findViewById(R.id.recycler_messages);
        StandIn.waitFor(() -> texts(messages, R.id.text_message_content).contains("您好，付款后 48 小时内发货。"));
        // Counted only after the known service reply from history has appeared, so later counts
        // are relative to the loaded history.
        int before = messages.getAdapter().getItemCount();

        // Mistake: a blank message is not sent.
        input.setText("   ");
        // A message of only spaces; the next two lines check that the button stays enabled, which
        // the test takes to mean no send started.
        chat.findViewById(R.id.btn_send).performClick();
        StandIn.waitFor(() -> true);
        assertTrue(chat.findViewById(R.id.btn_send).isEnabled());
        input.setText("你好，我想咨询这个商品：无线降噪蓝牙耳机");
        chat.findViewById(R.id.btn_send).performClick();
        // Waits until exactly one row is added and the input is cleared, both of which follow a
        // successful send.
        StandIn.waitFor(() -> messages.getAdapter().getItemCount() == before + 1 && input.length() == 0);
        // The shown content carries an extra first line built from the product title before the
        // typed text, so the check matches the combined text with its newline.
        assertTrue(texts(messages, R.id.text_message_content)
                .contains("商品咨询：无线降噪蓝牙耳机\n你好，我想咨询这个商品：无线降噪蓝牙耳机"));

        // The admin answers from elsewhere; the open screen shows it through the socket.
        waitConnected(chat);
        // Posted only after the socket is connected, so the reply can only appear through live
        // delivery. Receiver id 2 is demo_user, the same id written into the session JSON in the
        // expired-session test.
        post(token("admin", "admin123456"), 2, "耳机今天下午发出");
        StandIn.waitFor(() -> texts(messages, R.id.text_message_content).contains("耳机今天下午发出"));
        // Two rows more than before: the user's own message and the admin's reply, and nothing
        // else.
        assertEquals(before + 2, messages.getAdapter().getItemCount());
        screen.destroy();
    }

    @Test
    public void adminWorkbenchListsUsersAndItsChatShowsOnlyThatUsersLiveMessages() throws Exception {
        // Signing in as admin turns the chat tab into the workbench checked below.
        assertTrue(new AuthRepository().login("admin", "admin123456").isSuccess());
        MainActivity main = chatTab(Robolectric.buildActivity(MainActivity.class).setup().get());
        RecyclerView list = main.findViewById(R.id.recycler_conversations);
        StandIn.waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals("客服工作台", ((TextView) main.findViewById(R.id.text_chat_section)).getText().toString());
        List<String> users = texts(list, R.id.text_title);
        // The row is found by title rather than by position, because the order of users comes from
        // the server.
        int row = users.indexOf("小鹿影迷");
        assertTrue(users.toString(), row >= 0);
        // The row index from texts equals the child index here because texts lays the list out
        // from the top without scrolling.
        list.getChildAt(row).performClick();

        // As above, the intent MainActivity started is fed straight into the chat screen.
        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        ChatActivity chat = screen.get();
        assertEquals("小鹿影迷", ((TextView) chat.findViewById(R.id.text_chat_title)).getText().toString());
        RecyclerView messages = chat.findViewById(R.id.recycler_messages);
        StandIn.waitFor(() -> texts(messages, R.id.text_message_content).contains("您好，付款后 48 小时内发货。"));
        waitConnected(chat);
        // Another user's message to the service reaches the admin's socket but not this chat.
        post(token("poor_user", "poor123456"), null, "充值怎么还没到账");
        // Both messages have no receiver, so both go to the service and reach the admin; only the
        // second comes from the user whose chat is open.
        post(token("demo_user", "demo123456"), null, "请问可以开发票吗");
        // Waiting for the later message first gives the earlier one from the other user time to
        // arrive, assuming the server delivers them in order, so its absence in the next line is
        // meaningful.
        StandIn.waitFor(() -> texts(messages, R.id.text_message_content).contains("请问可以开发票吗"));
        assertFalse(texts(messages, R.id.text_message_content).contains("充值怎么还没到账"));
        screen.destroy();
    }

    @Test
    public void signedOutOrExpiredSessionsEndInLogin() throws Exception {
        // Built with no session and no extras: the screen finishes at once with the login toast
        // and does not open the login screen itself here.
        ChatActivity signedOut = Robolectric.buildActivity(ChatActivity.class).setup().get();
        assertTrue(signedOut.isFinishing());
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

        // A token the server no longer knows: the chat tab logs out and opens the login screen.
        ApiClient.getTokenManager().saveToken("expired-token");
        // A stored user record makes the app treat itself as signed in, so the chat tab actually
        // sends a request with the unknown token.
        ApiClient.getTokenManager().saveUserJson("{\"id\":2,\"username\":\"demo_user\",\"role\":\"user\"}");
        MainActivity main = chatTab(Robolectric.buildActivity(MainActivity.class).setup().get());
        TextView empty = main.findViewById(R.id.text_chat_empty);
        StandIn.waitFor(() -> "登录状态已失效，请重新登录".contentEquals(empty.getText()));
        // The failed request logged the app out, which is why the next step has to save the bad
        // token again.
        assertFalse(new AuthRepository().isLoggedIn());
        assertStarted(main, LoginActivity.class);

        // The same in the chat screen: its history load fails, it logs out and hands over to login.
        ApiClient.getTokenManager().saveToken("expired-token");
        // No extras are given; the failing history load alone ends this screen.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        StandIn.waitFor(chat::isFinishing);
        assertEquals("登录状态已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertFalse(new AuthRepository().isLoggedIn());
        assertStarted(chat, LoginActivity.class);
    }

    /**
     * Switches the given activity to the chat tab and returns it, so a call can wrap buildActivity
     * directly.
     */
    private static MainActivity chatTab(MainActivity main) throws InterruptedException {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_chat);
        // A waitFor whose condition already holds, run after the tab switch and before the tests
        // read the tab.
        StandIn.waitFor(() -> true);
        return main;
    }

    /**
     * Consumes the next queued start from the activity, so two calls on the same activity check
     * two different starts.
     */
    private static void assertStarted(Activity from, Class<?> target) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(target.getName(), next.getComponent().getClassName());
    }

    /**
     * Forces a measure and layout at 1080 by 6000 pixels so the RecyclerView creates child views
     * to read. Only attached children are returned, so rows beyond that height are missing. A row
     * without a TextView under the given id fails with an exception rather than a clean assertion.
     */
    private static List<String> texts(RecyclerView list, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return out;
    }

    /**
     * Reads the private fields chatRepository and socket by reflection, so renaming either one
     * breaks this helper at run time, not at compile time.
     */
    private static void waitConnected(ChatActivity chat) throws InterruptedException {
        Object repository = ReflectionHelpers.getField(chat, "chatRepository");
        StandIn.waitFor(() -> ((Socket) ReflectionHelpers.getField(repository, "socket")).connected());
    }

    /** Plain REST calls as another user, outside the app's own session. */
    private static String token(String user, String password) throws Exception {
        // Logs in with a raw request and returns the token from the response JSON; the app's
        // stored session is not changed.
        JSONObject body = new JSONObject().put("username", user).put("password", password);
        return call(null, "/api/auth/login", body).getString("token");
    }

    /**
     * A null receiverId leaves receiver_id out of the body; the tests use that for messages to the
     * service.
     */
    private static void post(String token, Integer receiverId, String content) throws Exception {
        JSONObject body = new JSONObject().put("content", content);
        if (receiverId != null) body.put("receiver_id", receiverId);
        call(token, "/api/chat/send", body);
    }

    /**
     * Each call uses a client from NetworkClientFactory.create. A non-success status fails the
     * test with the path as its message, and the body must be a JSON object. try-with-resources
     * closes the response after the body is read.
     */
    private static JSONObject call(String token, String path, JSONObject body) throws Exception {
        Request.Builder request = new Request.Builder().url(url + path)
                .post(RequestBody.create(body.toString(), MediaType.get("application/json")));
        if (token != null) request.header("Authorization", "Bearer " + token);
        try (Response response = NetworkClientFactory.create().newCall(request.build()).execute()) {
            assertTrue(path, response.isSuccessful());
            return new JSONObject(response.body().string());
        }
    }
}
