/*
 * Drives the order screens end to end under Robolectric. Two orders are first made through the API
 * as demo_user, one paid with balance and one left pending. OrderListActivity's rows are then
 * checked, the pending order is sent to PaymentActivity and deleted after a cancelled first try,
 * and the paid order is opened in OrderTrackingActivity. StandIn is started once for the class and
 * stopped after it. The single test depends on its steps running in order, since each stock count
 * and row position it checks is left by the steps before it.
 */
package com.zenmerix.theater;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmerix.theater.data.api.ApiClient;
import com.zenmerix.theater.data.model.Order;
import com.zenmerix.theater.data.repository.AuthRepository;
import com.zenmerix.theater.ui.profile.OrderListActivity;
import com.zenmerix.theater.ui.profile.OrderTrackingActivity;
import com.zenmerix.theater.ui.shop.PaymentActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** Job 12: the orders list, paying and deleting a pending order, and tracking, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    /**
     * Creates an order for quantity units of productId through the order API. When pay is set, it
     * pays that order with balance and returns the order from the payment response instead of the
     * created one. No response is checked, so a failed call surfaces as a NullPointerException on
     * body().
     */
    private static Order order(int productId, int quantity, boolean pay) throws Exception {
        Map<String, Object> body = new HashMap<>();
        body.put("product_id", productId);
        body.put("quantity", quantity);
        body.put("address", "张三，13800000000，北京市");
        Order created = ApiClient.getOrderApi().createOrder(body).execute().body().getOrder();
        return pay ? ApiClient.getOrderApi().payWithBalance(created.getId()).execute().body().getOrder() : created;
    }

    /**
     * Reads the current stock of a product from the product API; it shows the pending order
     * holding stock and the delete giving it back.
     */
    private static int stock(int productId) throws Exception {
        return ApiClient.getProductApi().getProduct(productId).execute().body().getProduct().getStock();
    }

    /**
     * Looks up a TextView by id under either an Activity or a View, so the same helper reads
     * screen fields and list rows; buttons work too, since Button extends TextView.
     */
    private static String text(Object in, int id) {
        View view = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /**
     * RecyclerView only creates child views during a layout pass, so the list is measured and laid
     * out in a 1080 by 4000 box before the child at position is returned.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return list.getChildAt(position);
    }

    @Test
    public void listsPaysDeletesAndTracksOrders() throws Exception {
        new AuthRepository().login("demo_user", "demo123456");
        Order paid = order(1, 1, true);
        Order pending = order(2, 2, false);
        // Product 2 reads 18 after the pending order of 2 units, so creating an order takes stock
        // before any payment; the delete below is expected to bring it back to 20.
        assertEquals(18, stock(2));

        OrderListActivity list = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        RecyclerView orders = list.findViewById(R.id.recycler_orders);
        StandIn.waitFor(() -> orders.getAdapter().getItemCount() == 2);
        // Row 0 is the pending order, created last, and row 1 is the paid one, so the list puts
        // the newest order first; the paid row shows tracking and hides its pay button.
        View first = row(orders, 0);
        assertEquals("智能运动手表 待支付 ¥1198.00", text(first, R.id.text_order_title) + " "
                + text(first, R.id.text_order_status) + " " + text(first, R.id.text_order_price));
        View second = row(orders, 1);
        assertEquals("待发货 物流跟踪", text(second, R.id.text_order_status) + " " + text(second, R.id.btn_order_tracking));
        assertEquals(View.GONE, second.findViewById(R.id.btn_order_pay).getVisibility());

        // Pay: the pending order opens in PaymentActivity, ready for the balance payment.
        first.findViewById(R.id.btn_order_pay).performClick();
        // getNextStartedActivity removes the intent it returns, so each click that starts a screen
        // is followed by exactly one read.
        Intent payIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), payIntent.getComponent().getClassName());
        assertEquals(pending.getId(), payIntent.getIntExtra("order_id", 0));
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, payIntent).setup().get();
        // Waits until the payment page has loaded the pending order by id and enabled its balance
        // button.
        StandIn.waitFor(() -> text(payment, R.id.btn_pay).equals("MEE 币支付") && payment.findViewById(R.id.btn_pay).isEnabled());

        // The harmless mistake: delete tapped, then cancelled in the confirmation.
        first.findViewById(R.id.btn_order_delete).performClick();
        AlertDialog confirm = WalletTest.awaitDialog("删除订单");
        assertEquals("待支付订单删除后会自动取消并恢复库存。", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The condition is already true, so this call only lets the cancelled dialog's work run
        // before the count and the stock are checked unchanged.
        StandIn.waitFor(() -> true);
        assertEquals(2, orders.getAdapter().getItemCount());
        assertEquals(18, stock(2));
        first.findViewById(R.id.btn_order_delete).performClick();
        WalletTest.awaitDialog("删除订单").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming deletes the pending order: the list drops to the paid order alone and product
        // 2's stock goes from 18 back to 20.
        StandIn.waitFor(() -> orders.getAdapter().getItemCount() == 1);
        assertEquals("订单已删除", ShadowToast.getTextOfLatestToast());
        assertEquals(20, stock(2));

        // Tracking: the timeline, copying the tracking number, refreshing.
        row(orders, 0).findViewById(R.id.btn_order_tracking).performClick();
        Intent trackIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(paid.getId(), trackIntent.getIntExtra(OrderTrackingActivity.EXTRA_ORDER_ID, 0));
        OrderTrackingActivity tracking = Robolectric.buildActivity(OrderTrackingActivity.class, trackIntent).setup().get();
        RecyclerView events = tracking.findViewById(R.id.recycler_logistics_events);
        // Three events load first; the first row's dot is activated and the last row's connecting
        // line is hidden, closing the timeline.
        StandIn.waitFor(() -> events.getAdapter().getItemCount() == 3);
        assertEquals("顺丰速运已揽收", text(tracking, R.id.text_logistics_summary));
        assertEquals("已发货 顺丰速运", text(tracking, R.id.text_logistics_status) + " " + text(tracking, R.id.text_shipping_company));
        assertTrue(row(events, 0).findViewById(R.id.view_timeline_dot).isActivated());
        assertEquals(View.INVISIBLE, row(events, 2).findViewById(R.id.view_timeline_line).getVisibility());

        String number = text(tracking, R.id.text_tracking_number);
        assertTrue(number, number.startsWith("SF"));
        tracking.findViewById(R.id.btn_copy_tracking).performClick();
        // Copy puts the exact tracking number shown on screen on the system clipboard as the first
        // clip item.
        assertEquals(number, tracking.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("运单号已复制", ShadowToast.getTextOfLatestToast());

        tracking.findViewById(R.id.btn_refresh_logistics).performClick();
        // Refresh fetches the events again and a fourth one appears, which also replaces the
        // summary line.
        StandIn.waitFor(() -> events.getAdapter().getItemCount() == 4);
        assertEquals("快件已到达【北京顺义集散中心】", text(tracking, R.id.text_logistics_summary));
    }
}
