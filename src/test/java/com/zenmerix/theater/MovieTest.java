/*
 * Tests the movie tab and VideoPlayActivity against the StandIn server. setUp marks the startup ad
 * as already shown, so openSearch's use of the latest dialog finds the search dialog. State is
 * built through the app itself: opening a product detail or the player records entries in
 * RecentBrowseStore. publishAd creates movie_grid ads as admin through ApiClient and then clears
 * the session. Helpers read the screen: title forces a layout, adTitles joins ad content
 * descriptions, and comments counts comment rows.
 */
package com.zenmerix.theater;

import static com.zenmerix.theater.ShopTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.zenmerix.theater.data.api.ApiClient;
import com.zenmerix.theater.data.model.Product;
import com.zenmerix.theater.data.model.Video;
import com.zenmerix.theater.data.repository.AuthRepository;
import com.zenmerix.theater.ui.movie.VideoPlayActivity;
import com.zenmerix.theater.ui.profile.LoginActivity;
import com.zenmerix.theater.ui.shop.ProductDetailActivity;
import com.zenmerix.theater.util.RecentBrowseStore;
import com.zenmerix.theater.util.StartupAdHelper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/** Jobs 6 (movie tab) and 7 (video player) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MovieTest {
    /**
     * The application context, used to target intents and to read and write RecentBrowseStore.
     */
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Set to true before every test, so MainActivity does not open the startup dialog, which
        // would otherwise be the latest dialog when the search dialog is read.
        ReflectionHelpers.setStaticField(StartupAdHelper.class, "shownInProcess", true);
    }

    @Test
    public void movieTabListsFiltersSharesSearchesRecentAndShowsPublishedAd() throws Exception {
        // Opening product 2 records the first recent entry; each wait makes sure one entry is
        // written before the next visit.
        Robolectric.buildActivity(ProductDetailActivity.class,
                new Intent(app, ProductDetailActivity.class).putExtra("product_id", 2)).setup();
        StandIn.waitFor(() -> RecentBrowseStore.getItems(app).size() == 1);
        // Video 4 is opened after the product, so as the newest entry it is listed first in the
        // search dialog's recent list checked below.
        play(new Intent().putExtra("video_id", 4));
        StandIn.waitFor(() -> RecentBrowseStore.getItems(app).size() == 2);
        // Published before the tab opens, so the first load of the ad grid already includes it.
        publishAd("暑期观影节");

        Activity activity = movieTab();
        RecyclerView list = activity.findViewById(R.id.recycler_videos);
        // Six videos in all, and five category tabs with the all-categories label first.
        StandIn.waitFor(() -> list.getAdapter().getItemCount() == 6);
        assertEquals("海边的夏天", title(list, 0, R.id.text_video_title));
        ViewGroup tabs = activity.findViewById(R.id.layout_video_categories);
        assertEquals("全部", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals(5, tabs.getChildCount());
        assertTrue(adTitles(activity).contains("暑期观影节"));

        // Filters by the film category; the list shrinks to its two videos in the order asserted
        // below.
        tab(tabs, "电影").performClick();
        StandIn.waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("沉默的证人", title(list, 0, R.id.text_video_title));
        assertEquals("星海远航", title(list, 1, R.id.text_video_title));

        // Share goes through a chooser, so the ACTION_SEND intent with the video title sits inside
        // the started intent's EXTRA_INTENT.
        list.getChildAt(0).findViewById(R.id.btn_video_share).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("沉默的证人"));
        list.getChildAt(0).performClick();
        // Tapping the first filtered row opens the player with that video's id, 5.
        assertEquals(5, shadowOf(activity).getNextStartedActivity().getIntExtra("video_id", 0));

        Dialog dialog = openSearch(activity);
        TextView empty = dialog.findViewById(R.id.text_dialog_search_empty);
        // A query with no match shows the empty text with the query quoted inside it.
        search(dialog, "不存在的影片");
        StandIn.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("没有找到“不存在的影片”相关的影片", empty.getText().toString());
        RecyclerView results = dialog.findViewById(R.id.recycler_dialog_search_results);
        // A matching query hides the empty text again and shows exactly one result.
        search(dialog, "星海");
        StandIn.waitFor(() -> results.getVisibility() == View.VISIBLE);
        assertEquals(1, results.getAdapter().getItemCount());
        assertEquals("星海远航", title(results, 0, R.id.text_search_video_title));
        assertEquals(View.GONE, empty.getVisibility());

        RecyclerView recent = dialog.findViewById(R.id.recycler_dialog_recent);
        // Newest first: video 4, opened last, comes before product 2, whose type label marks it as
        // a product.
        assertEquals("小鹿奇遇记", title(recent, 0, R.id.text_recent_title));
        assertEquals("智能运动手表", title(recent, 1, R.id.text_recent_title));
        assertEquals("商品", title(recent, 1, R.id.text_recent_type));
        // Tapping the product entry opens its detail screen with id 2 and closes the search
        // dialog.
        recent.getChildAt(1).performClick();
        Intent product = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), product.getComponent().getClassName());
        assertEquals(2, product.getIntExtra("product_id", 0));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void videoShowsDetailsAndCommentsAndPostsOne() throws Exception {
        // Signed in so the comment post below is accepted; this login's result is not asserted.
        new AuthRepository().login("demo_user", "demo123456");
        VideoPlayActivity activity = play(new Intent().putExtra("video_id", 1));
        TextView count = activity.findViewById(R.id.text_comment_count);
        StandIn.waitFor(() -> count.getText().toString().startsWith("评论 ("));
        StandIn.waitFor(() -> RecentBrowseStore.getItems(app).size() == 1);
        assertEquals("星海远航", text(activity, R.id.text_video_play_title));
        // The view count is shown with the ten-thousand unit suffix.
        assertTrue(text(activity, R.id.text_video_play_views).endsWith("万 次播放"));
        assertFalse(text(activity, R.id.text_video_description).isEmpty());
        // Each comment takes two children of layout_comments, so the comment count is the child
        // count halved; at least two come from the server.
        int before = comments(activity);
        assertTrue(before >= 2);

        // An empty comment only shows a toast, and the count does not change.
        activity.findViewById(R.id.btn_send_comment).performClick();
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.edit_comment)).setText("画面很棒");
        activity.findViewById(R.id.btn_send_comment).performClick();
        StandIn.waitFor(() -> comments(activity) == before + 1);
        ViewGroup layout = activity.findViewById(R.id.layout_comments);
        // Child 1 is the text of the first pair, so the new comment is placed at the top.
        assertEquals("画面很棒", ((TextView) layout.getChildAt(1)).getText().toString());
        // The count label follows the new total; with two earlier comments it reads 评论 (3).
        assertEquals("评论 (" + (before + 1) + ")", count.getText().toString());
        // The input is cleared after a successful post.
        assertEquals("", text(activity, R.id.edit_comment));
    }

    /** Categories: the strip keeps every category while filtered, a refresh keeps the filter, "全部" clears it; ads reload. */
    @Test
    public void categoryFilterSurvivesRefreshAndNewAdsLoadOnRefreshAndReturn() throws Exception {
        // Opens a fresh MainActivity on the movie tab; this test does not publish before loading,
        // so its first ad check comes after a refresh.
        Activity activity = movieTab();
        RecyclerView list = activity.findViewById(R.id.recycler_videos);
        ViewGroup tabs = activity.findViewById(R.id.layout_video_categories);
        StandIn.waitFor(() -> list.getAdapter().getItemCount() == 6 && tabs.getChildCount() == 5);
        // The series category holds two of the six videos.
        tab(tabs, "剧集").performClick();
        StandIn.waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Filtering narrows the list but keeps all five category tabs.
        assertEquals(5, tabs.getChildCount());

        publishAd("新片预告");
        // The SwipeRefreshLayout is the list's direct parent; ShopTest.pull starts a refresh on
        // it.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        ShopTest.pull(swipe);
        // Waits both for the new ad and for the refresh to end. The list then still shows only the
        // two series videos in their order, so the refresh kept the filter.
        StandIn.waitFor(() -> adTitles(activity).contains("新片预告") && !swipe.isRefreshing());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("海边的夏天", title(list, 0, R.id.text_video_title));
        assertEquals("长街烟火", title(list, 1, R.id.text_video_title));

        // The all-categories tab clears the filter and brings back all six videos.
        tab(tabs, "全部").performClick();
        StandIn.waitFor(() -> list.getAdapter().getItemCount() == 6);

        // An ad published while the tab is hidden shows when it is shown again; a tap opens its link.
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        // Switching away hides the movie tab; the ad is published while it is hidden.
        nav.setSelectedItemId(R.id.nav_profile);
        publishAd("会员日");
        nav.setSelectedItemId(R.id.nav_movie);
        // The new ad must be first: adTitles puts a '|' after each title, so a prefix of the title
        // plus '|' matches only the first child.
        StandIn.waitFor(() -> adTitles(activity).startsWith("会员日|"));
        ((ViewGroup) activity.findViewById(R.id.layout_movie_ad_grid)).getChildAt(0).performClick();
        // Tapping the first ad starts ACTION_VIEW with the link_url that publishAd set.
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/promo", link.getDataString());
    }

    /** Recent browse: newest first, a repeat visit moves to the front, a video entry opens the player. */
    @Test
    public void recentBrowseIsNewestFirstAndOpensTheRightScreen() throws Exception {
        // Gson builds Video and Product objects carrying only an id and a title, which is all the
        // recent store needs here.
        Gson gson = new Gson();
        RecentBrowseStore.recordVideo(app, gson.fromJson("{\"id\":3,\"title\":\"周末去哪玩\"}", Video.class));
        RecentBrowseStore.recordProduct(app, gson.fromJson("{\"id\":1,\"title\":\"无线降噪蓝牙耳机\"}", Product.class));
        // Recording video 3 again moves it to the front instead of adding a third entry, so the
        // list holds two entries with the video first.
        RecentBrowseStore.recordVideo(app, gson.fromJson("{\"id\":3,\"title\":\"周末去哪玩\"}", Video.class));
        Activity activity = movieTab();
        Dialog dialog = openSearch(activity);
        RecyclerView recent = dialog.findViewById(R.id.recycler_dialog_recent);
        // Two entries, not three: the repeat visit did not duplicate.
        assertEquals(2, recent.getAdapter().getItemCount());
        assertEquals(View.GONE, dialog.findViewById(R.id.text_dialog_recent_empty).getVisibility());
        assertEquals("影片", title(recent, 0, R.id.text_recent_type));
        assertEquals("无线降噪蓝牙耳机", title(recent, 1, R.id.text_recent_title));
        // A video entry opens the player with its id rather than a detail screen.
        recent.getChildAt(0).performClick();
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(3, video.getIntExtra("video_id", 0));
    }

    /** Player branches: product video by URL hides views and comments; signed out or expired session asks to log in. */
    @Test
    public void productVideoHasNoCommentsAndCommentingNeedsAValidSession() throws Exception {
        // A product video given as a URI with a title and the is_product_video flag, and no video
        // id.
        VideoPlayActivity product = play(new Intent().setData(android.net.Uri.parse("http://127.0.0.1/p.mp4"))
                .putExtra("video_title", "耳机展示").putExtra("is_product_video", true));
        StandIn.waitFor(() -> true);
        assertEquals("耳机展示", text(product, R.id.text_video_play_title));
        assertEquals(View.GONE, product.findViewById(R.id.layout_comments).getVisibility());
        assertEquals(View.GONE, product.findViewById(R.id.layout_comment_input_bar).getVisibility());
        assertEquals(View.GONE, product.findViewById(R.id.text_video_play_views).getVisibility());
        // Playing a product video records nothing in recent browse.
        assertTrue(RecentBrowseStore.getItems(app).isEmpty());

        // A normal video with no session; comments load and the input bar is shown.
        VideoPlayActivity activity = play(new Intent().putExtra("video_id", 2));
        StandIn.waitFor(() -> text(activity, R.id.text_comment_count).startsWith("评论 ("));
        ((EditText) activity.findViewById(R.id.edit_comment)).setText("好看");
        // Signed out: a toast asks for login and LoginActivity starts.
        activity.findViewById(R.id.btn_send_comment).performClick();
        assertEquals("请先登录后发表评论", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A token the server does not know. This time the post is sent, rejected, and ends in a
        // session-expired toast and the login screen.
        ApiClient.getTokenManager().saveToken("expired-token");
        activity.findViewById(R.id.btn_send_comment).performClick();
        // peekNextStartedActivity does not consume the intent, so the following
        // getNextStartedActivity still returns it.
        StandIn.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("登录状态已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The typed comment is kept after the failed post.
        assertEquals("好看", text(activity, R.id.edit_comment));
        // Nothing else was started, so the expired session opened exactly one login screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * setClass on the given intent keeps its extras and data and only sets the target to the
     * player.
     */
    private VideoPlayActivity play(Intent extras) {
        return Robolectric.buildActivity(VideoPlayActivity.class,
                extras.setClass(app, VideoPlayActivity.class)).setup().get();
    }

    /**
     * Builds a new MainActivity on every call and switches it to the movie tab; waitFor is given a
     * condition that already holds.
     */
    private Activity movieTab() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_movie);
        StandIn.waitFor(() -> true);
        return activity;
    }

    /**
     * Logs in as admin, creates an active movie_grid ad whose image path is built from
     * ApiClient.getServerUrl, and fails the test if the request fails.
     */
    private void publishAd(String title) throws Exception {
        new AuthRepository().login("admin", "admin123456");
        Map<String, Object> ad = new HashMap<>();
        ad.put("placement", "movie_grid");
        ad.put("title", title);
        ad.put("image_url", ApiClient.getServerUrl() + "/uploads/ad_movie_vip.png");
        ad.put("link_url", "https://example.com/promo");
        ad.put("is_active", true);
        assertTrue(ApiClient.getAdsApi().createAd(ad).execute().isSuccessful());
        // Clears the whole session, so the app is signed out afterwards, including any session
        // that existed before the call.
        ApiClient.getTokenManager().clearSession();
    }

    /**
     * Joins each ad's content description followed by '|'; two ads A and B give A|B|. A grid that
     * is not VISIBLE yields an empty string, so a hidden grid counts as having no ads.
     */
    private static String adTitles(Activity activity) {
        ViewGroup grid = activity.findViewById(R.id.layout_movie_ad_grid);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) titles.append(grid.getChildAt(i).getContentDescription()).append('|');
        return grid.getVisibility() == View.VISIBLE ? titles.toString() : "";
    }

    /**
     * Matches a category tab by its exact label and fails with an AssertionError naming the label
     * when none matches.
     */
    private static View tab(ViewGroup tabs, String label) {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (label.equals(((TextView) tabs.getChildAt(i)).getText().toString())) return tabs.getChildAt(i);
        }
        throw new AssertionError("no tab " + label);
    }

    /**
     * Relies on the search dialog being the latest one, which holds because setUp suppresses the
     * startup ad.
     */
    private static Dialog openSearch(Activity activity) {
        activity.findViewById(R.id.btn_movie_search).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Sets the query text and presses the dialog's search button.
     */
    private static void search(Dialog dialog, String q) {
        ((EditText) dialog.findViewById(R.id.edit_dialog_movie_search)).setText(q);
        dialog.findViewById(R.id.btn_dialog_search_action).performClick();
    }

    /**
     * Forces a layout at 1080 by 4000 pixels so children exist. position is a child index, which
     * equals the adapter position only while the list is at its top.
     */
    private static String title(RecyclerView list, int position, int id) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    /**
     * Each comment uses two children, so for example six children mean three comments.
     */
    private static int comments(Activity activity) {
        return ((ViewGroup) activity.findViewById(R.id.layout_comments)).getChildCount() / 2;
    }
}
