/*
 * Exercises the shop tab, product detail and add-to-cart flows under Robolectric against the node
 * server that StandIn runs on an enlarged seed. The class setup writes four extra categories and
 * sixteen extra products into a temporary seed file, starts the server once for all tests and
 * stops it at the end. Each test opens MainActivity or ProductDetailActivity through openShop or
 * openProduct, which use StandIn.waitFor to run the main looper until the first network load shows
 * in the views. The tests then drive the screen with helpers that lay views out 1080 px wide,
 * click by label, fire the refresh listener and read texts from the view tree.
 */
package com.zenmerix.theater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenmerix.theater.data.api.ApiClient;
import com.zenmerix.theater.data.repository.AuthRepository;
import com.zenmerix.theater.ui.movie.VideoPlayActivity;
import com.zenmerix.theater.ui.shop.ProductDetailActivity;
import com.zenmerix.theater.ui.shop.ProductImagePreviewActivity;
import com.zenmerix.theater.ui.shop.ZoomImageView;
import com.zenmerix.theater.util.RecentBrowseStore;
import com.zenmerix.theater.util.StartupAdHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** Jobs 2-4: shop tab, product detail, add to cart. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    /**
     * Kept in a static field so aFailedRefreshAddsNoPageToTheListItLeaves can restart the server
     * on the same seed after stopping it; deleteOnExit removes the file when the JVM ends.
     */
    private static File seedFile;

    @BeforeClass
    public static void startServer() throws Exception {
        // The seed plus 4 top-level categories (7 active in all, so a "更多" tab) and 16 products
        // in "玩具" (23 on sale, so two pages of 20).
        JsonObject seed = JsonParser.parseString(Files.readString(Paths.get("stubs/seed.json"))).getAsJsonObject();
        // Index i becomes category id 6 + i with sort_order 4 + i, so the last name, at i = 3,
        // gets id 9, the category_id that every added product uses.
        String[] names = {"美妆", "食品", "图书", "玩具"};
        for (int i = 0; i < 4; i++) {
            // The object text has unquoted keys and values and relies on Gson's lenient
            // JsonParser, so the names come out as strings, the ids as numbers and true as a
            // boolean.
            seed.getAsJsonArray("categories").add(JsonParser.parseString(
                    "{id:" + (6 + i) + ",name:" + names[i] + ",is_active:true,sort_order:" + (4 + i) + "}"));
        }
        // Ids 101 to 116, each on sale with stock 10 in category 9; this gives the 16 items and
        // the "库存 10" stock that the channel test expects for that category.
        for (int i = 1; i <= 16; i++) {
            seed.getAsJsonArray("products").add(JsonParser.parseString(
                    "{id:" + (100 + i) + ",title:积木套装" + i + ",price:10,stock:10,is_on_sale:true,category_id:9}"));
        }
        seedFile = File.createTempFile("shop-seed", ".json");
        seedFile.deleteOnExit();
        Files.writeString(seedFile.toPath(), seed.toString());
        // start blocks until the server prints its LISTENING port, then points the
        // zenmerix.server_url property at it before any activity makes a request.
        StandIn.start("--seed", seedFile.getAbsolutePath());
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    @Test
    public void shopShowsTwoColumnPageAndActiveTopLevelTabsAndFiltersByCategory() throws Exception {
        // openShop returns only after the first product page and the category tabs have both
        // arrived.
        MainActivity activity = openShop();
        RecyclerView grid = activity.findViewById(R.id.recycler_products);
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Only the first page of 20 is loaded here, although 23 products are on sale.
        assertEquals(20, grid.getAdapter().getItemCount());
        // Child "耳机" and inactive "清仓" get no tab; 7 categories: 6 tabs, then "更多".
        assertEquals(Arrays.asList("推荐", "数码", "服饰", "家居", "美妆", "食品", "图书", "更多"),
                texts(activity.findViewById(R.id.layout_categories)));

        // tap clicks the nearest clickable ancestor of the label and then runs the main looper
        // once.
        tap(activity.findViewById(R.id.layout_categories), "数码");
        // The count of 3 includes the product that belongs to a sub-category of this tab.
        StandIn.waitFor(() -> grid.getAdapter().getItemCount() == 3);
        // The earphones sit in the sub-category "耳机" of "数码".
        assertEquals(Arrays.asList("无线降噪蓝牙耳机", "智能运动手表", "便携充电宝 20000mAh"), column(grid, R.id.text_product_title));

        // Mistake: tapping the tab already selected does not reload.
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh);
        // The spinner staying off and the count staying at 3 together show that reselecting the
        // tab started no reload.
        tap(activity.findViewById(R.id.layout_categories), "数码");
        assertFalse(swipe.isRefreshing());
        assertEquals(3, grid.getAdapter().getItemCount());
    }

    @Test
    public void shopPagesRotatesAnnouncementOpensAllChannelsAndRefreshesInTheCategory() throws Exception {
        MainActivity activity = openShop();
        RecyclerView grid = activity.findViewById(R.id.recycler_products);
        // Without a measured and laid-out size the RecyclerView has no children, and scrolling
        // could not reach the end that triggers the next page.
        lay(grid, 1500);
        grid.scrollBy(0, 100000);
        // 20 from the first page plus 3 from the second gives 23, and the first row must keep its
        // place after the append.
        StandIn.waitFor(() -> grid.getAdapter().getItemCount() == 23);
        assertEquals("无线降噪蓝牙耳机", column(grid, R.id.text_product_title).get(0));
        // A second scroll at the end of the list must not load a further page, so the count stays
        // at 23.
        grid.scrollBy(0, 100000);
        StandIn.waitFor(() -> true);
        assertEquals(23, grid.getAdapter().getItemCount());

        TextView announcement = activity.findViewById(R.id.text_announcement);
        assertEquals("新人下单立享专属优惠，热卖好物限时补货中", announcement.getText().toString());
        // Advancing the main looper's virtual clock by 3800 ms lets the posted rotation step run
        // and swap the announcement text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3800));
        assertEquals("邀请好友购买可获得推广奖励，订单越多收益越高", announcement.getText().toString());

        ViewGroup channels = activity.findViewById(R.id.layout_channel_grid);
        // The channel grid lists all seven active top-level categories, including the one left out
        // of the six-tab row, followed by the "全部频道" entry.
        assertEquals(Arrays.asList("数码", "服饰", "家居", "美妆", "食品", "图书", "玩具", "全部频道"), texts(channels));
        tap(channels, "全部频道");
        // The sheet is the latest dialog that Robolectric recorded, the one opened by the tap.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        View sheetGrid = find(sheet.getWindow().getDecorView(), v -> v instanceof GridLayout);
        assertEquals(Arrays.asList("推荐", "数码", "服饰", "家居", "美妆", "食品", "图书", "玩具"), texts(sheetGrid));
        // Choosing a category in the sheet must close it and load that category, here the 16
        // products seeded into id 9.
        tap(sheetGrid, "玩具");
        assertFalse(sheet.isShowing());
        StandIn.waitFor(() -> grid.getAdapter().getItemCount() == 16);
        assertEquals("库存 10", column(grid, R.id.text_product_stock).get(0));

        // An order takes one from the stock; pull to refresh shows it and keeps the category.
        new AuthRepository().login("demo_user", "demo123456");
        assertTrue(ApiClient.getOrderApi().createOrder(Map.of("product_id", 101, "quantity", 1, "address", "张三，138，北京"))
                .execute().isSuccessful());
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh);
        // The wait ends when the spinner turns off, meaning the refresh request has finished and
        // its result is shown.
        pull(swipe);
        StandIn.waitFor(() -> !swipe.isRefreshing());
        // 16 items and "库存 9" show that the refresh reloaded the chosen category, not the default
        // list.
        assertEquals(16, grid.getAdapter().getItemCount());
        assertEquals("库存 9", column(grid, R.id.text_product_stock).get(0));
    }

    @Test
    public void aFailedRefreshAddsNoPageToTheListItLeaves() throws Exception {
        MainActivity activity = openShop();
        RecyclerView grid = activity.findViewById(R.id.recycler_products);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh);
        String url = ApiClient.getServerUrl();
        // With the server gone, this pull is a failed refresh; the wait ends once the failure
        // turns the spinner off.
        StandIn.stop();
        pull(swipe);
        StandIn.waitFor(() -> !swipe.isRefreshing());
        StandIn.start("--port", url.substring(url.lastIndexOf(':') + 1), "--seed", seedFile.getAbsolutePath());

        lay(grid, 1500);
        grid.scrollBy(0, 100000);
        // The load-more indicator being hidden marks the end of the scroll's page request, after
        // which the list must still hold 20.
        StandIn.waitFor(() -> activity.findViewById(R.id.progress_more_products).getVisibility() != View.VISIBLE);
        assertEquals(20, grid.getAdapter().getItemCount());
    }

    @Test
    public void afterAPinchTheFingerLeftPansFromWhereItIs() {
        ZoomImageView view = new ZoomImageView(RuntimeEnvironment.getApplication());
        view.setImageDrawable(new BitmapDrawable(view.getResources(), Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        // A 1080 by 1080 layout gives the view the size that the expected translation below is
        // computed from.
        lay(view, 1080);
        // Runs anything the view posted after being sized before the gesture starts.
        shadowOf(Looper.getMainLooper()).idle();
        touch(view, MotionEvent.ACTION_DOWN, 0, 440, 540);
        // The pointer index 1 is encoded in the action bits, so this is the second finger, id 1,
        // going down 200 px to the right of the first.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 440, 540, 640, 540);
        touch(view, MotionEvent.ACTION_MOVE, 0, 340, 540, 740, 540);
        touch(view, MotionEvent.ACTION_MOVE, 0, 140, 540, 940, 540);  // twice the span: scale 2
        // The action carries no index bits, so pointer index 0, the finger with id 0, is the one
        // that lifts.
        touch(view, MotionEvent.ACTION_POINTER_UP, 0, 140, 540, 940, 540);  // the first finger lifts
        // This event holds only pointer id 1, so the view has to find the remaining finger by id;
        // its move from 940 to 950 is the 10 px pan.
        touch(view, MotionEvent.ACTION_MOVE, 1, 950, 540);
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        // 1080 wide at scale 2 is 2160, centred at -540, then moved 10 to the right.
        assertEquals(-530, values[Matrix.MTRANS_X], 0.5f);
    }

    /** One touch event with pointers firstId, firstId + 1, ... at the given x, y pairs. */
    private static void touch(View view, int action, int firstId, float... xy) {
        // The varargs hold x, y pairs, so six floats make three pointers; pointer ids run from
        // firstId upward.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < coords.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = firstId + i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The event is given to onTouchEvent directly, skipping dispatch and any parent
        // interception; down and event times are 0, with precision 1 and no meta state, buttons,
        // device, edge flags, source or flags.
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, coords.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void productDetailShowsImagesThenVideoOpensPreviewAndPlayerAndRecordsBrowse() throws Exception {
        MainActivity main = openShop();
        RecyclerView grid = main.findViewById(R.id.recycler_products);
        lay(grid, 1500);
        // Position 0 is the first product in the default list, the one with id 1 whose title is
        // asserted below.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The detail activity is built from the intent that MainActivity recorded as started, so
        // the product extra comes from the app's own click handler.
        ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        StandIn.waitFor(() -> ((TextView) detail.findViewById(R.id.text_detail_title)).length() > 0);
        assertEquals("无线降噪蓝牙耳机", text(detail, R.id.text_detail_title));
        // "1/3" means three media pages: images at positions 0 and 1 and a video at position 2, as
        // the clicks below show.
        assertEquals("1/3", text(detail, R.id.text_media_indicator));
        // Opening the detail must record the product as the newest browse entry.
        RecentBrowseStore.Item recent = RecentBrowseStore.getItems(detail).get(0);
        assertEquals(RecentBrowseStore.TYPE_PRODUCT + 1, recent.type + recent.id);

        // Mistake: buying while signed out is refused.
        detail.findViewById(R.id.btn_buy).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

        ViewPager2 pager = detail.findViewById(R.id.pager_product_media);
        // The preview receives only the images, so the second image shows as "2/2" rather than
        // "2/3".
        pageAt(detail, pager, 1).performClick();
        Intent preview = shadowOf(detail).getNextStartedActivity();
        assertEquals(ProductImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        Activity shown = Robolectric.buildActivity(ProductImagePreviewActivity.class, preview).setup().get();
        assertEquals("2/2", text(shown, R.id.text_preview_counter));
        // Laying out the decor view makes ViewPager2 create its pages so the ZoomImageView can be
        // found.
        lay(shown.getWindow().getDecorView(), 1920);
        assertNotNull(find(shown.findViewById(R.id.pager_images), v -> v instanceof ZoomImageView));

        pageAt(detail, pager, 2).performClick();
        Intent video = shadowOf(detail).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), video.getComponent().getClassName());
        assertTrue(video.getBooleanExtra("is_product_video", false));
        assertTrue(video.getStringExtra("video_url").endsWith("/uploads/p1_intro.mp4"));
        // The indicator follows the pager position that pageAt set, not the page that was clicked.
        assertEquals("3/3", text(detail, R.id.text_media_indicator));
    }

    @Test
    public void addToCartNeedsSignInThenPostsTheProduct() throws Exception {
        ProductDetailActivity detail = openProduct(1);
        Button cart = detail.findViewById(R.id.btn_add_cart);
        cart.performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

        new AuthRepository().login("demo_user", "demo123456");
        cart.performClick();
        // The button stays disabled while the add-to-cart request is in flight and is enabled
        // again when it returns, which is when the success toast is checked.
        assertFalse(cart.isEnabled());
        StandIn.waitFor(cart::isEnabled);
        assertEquals("已加入购物车 🛒", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cartAndBuyFollowStockAndSaleStateAndMissingProductIsReported() throws Exception {
        new AuthRepository().login("demo_user", "demo123456");
        for (int id : new int[] {3, 8}) {  // out of stock; off sale
            ProductDetailActivity detail = openProduct(id);
            // Both products get the same disabled state and "已售罄" label, whether the cause is an
            // empty stock or being off sale.
            assertFalse(detail.findViewById(R.id.btn_add_cart).isEnabled());
            assertFalse(detail.findViewById(R.id.btn_buy).isEnabled());
            assertEquals("已售罄", text(detail, R.id.btn_buy));
        }
        // Id 999 is not in the seed, so the detail request fails and the activity reports it with
        // a toast.
        Robolectric.buildActivity(ProductDetailActivity.class,
                new Intent().putExtra("product_id", 999)).setup();
        StandIn.waitFor(() -> "获取商品详情失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    private static MainActivity openShop() throws Exception {
        ReflectionHelpers.setStaticField(StartupAdHelper.class, "shownInProcess", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.recycler_products);
        // A category row with more than one child means tabs beyond the first have arrived from
        // the server, not just a single entry.
        StandIn.waitFor(() -> grid.getAdapter().getItemCount() > 0
                && ((ViewGroup) activity.findViewById(R.id.layout_categories)).getChildCount() > 1);
        return activity;
    }

    static ProductDetailActivity openProduct(int id) throws Exception {
        ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class)
                        .putExtra("product_id", id)).setup().get();
        // A non-empty title marks the end of the detail load.
        StandIn.waitFor(() -> ((TextView) detail.findViewById(R.id.text_detail_title)).length() > 0);
        return detail;
    }

    private static View pageAt(Activity activity, ViewPager2 pager, int position) {
        // Jumping without smooth scroll, then laying out, makes the internal RecyclerView,
        // ViewPager2's child 0, bind the page; findViewHolderForAdapterPosition returns null for a
        // page that has not been laid out.
        pager.setCurrentItem(position, false);
        lay(activity.getWindow().getDecorView(), 1920);
        return ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** What a pull gesture does: the spinner turns on, then the listener runs. */
    static void pull(SwipeRefreshLayout swipe) {
        // setRefreshing(true) shows the spinner but does not notify the listener, so the private
        // mListener field is fetched by reflection and called directly.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
    }

    static void lay(View view, int height) {
        // Width is fixed at 1080 px with EXACTLY specs, so layouts do not depend on the
        // Robolectric display.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, height);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of view id in each laid-out row. */
    private static List<String> column(RecyclerView grid, int id) {
        // The 20000 px height is meant to give every row a child view, so children follow adapter
        // order; each row yields the first text under id.
        lay(grid, 20000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) out.add(texts(grid.getChildAt(i).findViewById(id)).get(0));
        return out;
    }

    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        // Walks depth-first, listing a TextView before its children; buttons are TextViews too, so
        // their labels are included.
        if (root instanceof TextView) out.add(((TextView) root).getText().toString());
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    /** Clicks the nearest clickable view around the TextView showing label. */
    static void tap(View root, String label) throws Exception {
        // The first match in depth-first order wins; contentEquals compares styled text by its
        // characters, and a missing label leaves v null and fails the test with an exception.
        View v = find(root, x -> x instanceof TextView && label.contentEquals(((TextView) x).getText()));
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        StandIn.waitFor(() -> true);
    }

    /**
     * Returns the first view in depth-first order that matches, checking the root itself first, or
     * null if none does.
     */
    static View find(View root, Predicate<View> match) {
        if (match.test(root)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }
}
