/*
 * Exercises PaymentActivity under Robolectric for each way it is reached: from a product's buy
 * button, from an Intent with product extras, and from an Intent with an existing order_id. Each
 * test logs in through AuthRepository, opens the page, and steps through its alert dialogs with
 * the helpers below. It then checks both the screen and the orders the API reports. title,
 * message, shows and click all act on the latest AlertDialog Robolectric recorded, so each one
 * must follow the click that opened the dialog it means.
 */
package com.zenmerix.theater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.zenmerix.theater.ShopTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.DialogInterface;

import com.zenmerix.theater.data.api.ApiClient;
import com.zenmerix.theater.data.model.Order;
import com.zenmerix.theater.data.repository.AuthRepository;
import com.zenmerix.theater.ui.profile.ShippingAddressActivity;
import com.zenmerix.theater.ui.profile.WalletActivity;
import com.zenmerix.theater.ui.shop.PaymentActivity;
import com.zenmerix.theater.ui.shop.ProductDetailActivity;
import com.zenmerix.theater.util.ShippingAddressManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** Job 5: PaymentActivity creates, pays and resumes orders. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    @Test
    public void buyNeedsAnAddressThenCreatesTheOrderAndPaysWithBalance() throws Exception {
        new AuthRepository().login("demo_user", "demo123456");
        // The balance is read before buying, so the page's text and the amount left after paying
        // 59 can both be compared to it.
        double balance = ApiClient.getWalletApi().getWallet().execute().body().getWalletBalance();
        ProductDetailActivity detail = ShopTest.openProduct(4);
        detail.findViewById(R.id.btn_buy).performClick();
        PaymentActivity pay = Robolectric.buildActivity(PaymentActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        // balanceText gives the page's exact wording, so this waits until the wallet request has
        // filled the line in.
        StandIn.waitFor(() -> text(pay, R.id.text_wallet_balance).equals(balanceText(balance)));
        assertEquals("¥59.00", text(pay, R.id.text_total));

        // Mistake: no shipping address yet.
        pay.findViewById(R.id.btn_pay).performClick();
        // Without a saved address the page stops at a dialog instead of creating an order, and
        // that dialog's positive button opens ShippingAddressActivity.
        assertEquals("请先设置收货地址", title());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(ShippingAddressActivity.class.getName(),
                shadowOf(pay).getNextStartedActivity().getComponent().getClassName());

        address(pay);
        pay.findViewById(R.id.btn_pay).performClick();
        StandIn.waitFor(() -> "订单已创建".equals(title()));
        // The neutral button on the order-created dialog leads to a dialog whose message names the
        // ¥59.00 total; its positive button then pays with balance.
        click(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(message().contains("¥59.00"));
        click(DialogInterface.BUTTON_POSITIVE);
        StandIn.waitFor(() -> "MEE 币支付成功".equals(title()));
        assertEquals(balanceText(balance - 59), text(pay, R.id.text_wallet_balance));
        // Index 0 is the order just made; its address is the three saved parts joined, and its
        // status is paid.
        Order order = orders().get(0);
        assertEquals("paid 张三，138，北京", order.getStatus() + " " + order.getAddress());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(pay.isFinishing());
    }

    @Test
    public void serverPricesTheOrderAndShortBalanceLeadsToTheWallet() throws Exception {
        new AuthRepository().login("poor_user", "poor123456");
        // The Intent claims a price of 0.01, which the page shows until an order exists.
        PaymentActivity pay = address(openPayment(new Intent().putExtra("product_id", 4).putExtra("product_price", 0.01)));
        assertEquals("¥0.01", text(pay, R.id.text_total));
        pay.findViewById(R.id.btn_pay).performClick();
        StandIn.waitFor(() -> "订单已创建".equals(title()));
        // Once the order is created the total switches to the server's ¥59.00, so the price passed
        // in the Intent never decides what is charged.
        assertEquals("¥59.00", text(pay, R.id.text_total));
        click(DialogInterface.BUTTON_NEUTRAL);
        click(DialogInterface.BUTTON_POSITIVE);
        StandIn.waitFor(() -> "MEE 币余额不足".equals(title()));
        // poor_user has a balance of 0.00, so payment fails and the dialog states both amounts;
        // its positive button opens WalletActivity, and the order stays pending.
        assertTrue(message(), message().contains("当前 MEE 币余额 0.00，需支付 ¥59.00"));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(WalletActivity.class.getName(),
                shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
        assertEquals("pending", orders().get(0).getStatus());
    }

    @Test
    public void imagePaymentCreatesOneOrderAndShowsEachChannelsImages() throws Exception {
        new AuthRepository().login("demo_user", "demo123456");
        PaymentActivity pay = openPayment(new Intent().putExtra("product_id", 6));
        pay.findViewById(R.id.btn_pay_alipay).performClick();
        assertEquals("请先设置收货地址", title());
        // Counted after the address-less click, which must not have created an order.
        int before = orders().size();

        address(pay).findViewById(R.id.btn_pay_alipay).performClick();
        StandIn.waitFor(() -> "支付宝付款图片".equals(title()));
        assertTrue(shows("支付宝收款码"));
        // Switching to the second channel opens that channel's image dialog without a new order:
        // the count rises by exactly one over both channels, and that order totals ¥129.00.
        pay.findViewById(R.id.btn_pay_wechat).performClick();
        StandIn.waitFor(() -> "微信支付付款图片".equals(title()));
        assertTrue(shows("微信收款码"));
        assertEquals(before + 1, orders().size());
        assertEquals("¥129.00", orders().get(0).getTotalPriceFormatted());
    }

    @Test
    public void resumesAnOrderByIdAndPaysOnlyPendingOnes() throws Exception {
        new AuthRepository().login("demo_user", "demo123456");
        // Two units of product 5, ordered through the API with an address of its own, so the page
        // must show the order's address rather than a saved one.
        int pending = createOrder(5, 2);
        PaymentActivity pay = openPayment(new Intent().putExtra("order_id", pending));
        StandIn.waitFor(() -> pay.findViewById(R.id.btn_pay).isEnabled());
        assertEquals("MEE 币支付", text(pay, R.id.btn_pay));
        assertEquals("×2", text(pay, R.id.text_quantity));
        assertEquals("¥1798.00", text(pay, R.id.text_total));
        // The quantity, the ¥1798.00 total and the address all come from the order fetched by id.
        assertEquals("李四，139，上海", text(pay, R.id.text_shipping_address));
        // Leaving while the payment runs shows no dialog on the closed page (here: balance too short).
        pay.findViewById(R.id.btn_pay).performClick();
        // Confirms the payment, then finishes the page while the request runs; once the button
        // leaves its in-progress text, the latest dialog is still the confirmation, so the
        // short-balance failure showed nothing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pay.finish();
        StandIn.waitFor(() -> !text(pay, R.id.btn_pay).equals("支付中..."));
        assertEquals("确认支付", title());

        int paid = createOrder(4, 1);
        // Paid directly through the API, so reopening the order shows the awaiting-shipment state
        // on a disabled button.
        assertTrue(ApiClient.getOrderApi().payWithBalance(paid).execute().isSuccessful());
        PaymentActivity done = openPayment(new Intent().putExtra("order_id", paid));
        StandIn.waitFor(() -> text(done, R.id.btn_pay).equals("待发货"));
        assertFalse(done.findViewById(R.id.btn_pay).isEnabled());

        // No order has id 9999, so the page shows a toast and finishes itself.
        PaymentActivity missing = openPayment(new Intent().putExtra("order_id", 9999));
        StandIn.waitFor(missing::isFinishing);
        assertEquals("订单不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void imagePaymentRefusedByTheServerLeavesTheButtonSubmittingAnOrder() throws Exception {
        new AuthRepository().login("demo_user", "demo123456");
        PaymentActivity pay = address(openPayment(new Intent().putExtra("product_id", 7)
                .putExtra("product_title", "x").putExtra("product_price", 159.0)));
        createOrder(7, 12); // someone else buys the remaining stock
        pay.findViewById(R.id.btn_pay_alipay).performClick();
        StandIn.waitFor(() -> "商品已售罄".equals(ShadowToast.getTextOfLatestToast()));
        // The sold-out refusal comes as a toast, and the main button still offers to submit an
        // order, since none was made.
        assertEquals("提交订单", text(pay, R.id.btn_pay));
    }

    /**
     * Points the given Intent at PaymentActivity, keeping its extras, and runs the activity
     * through setup, that is create, start and resume.
     */
    private static PaymentActivity openPayment(Intent extras) {
        return Robolectric.buildActivity(PaymentActivity.class,
                extras.setClass(RuntimeEnvironment.getApplication(), PaymentActivity.class)).setup().get();
    }

    /**
     * Saves an address through ShippingAddressManager with the page as context, then returns the
     * page so calls can chain.
     */
    private static PaymentActivity address(PaymentActivity pay) {
        new ShippingAddressManager(pay).saveAddress("张三", "138", "北京");
        return pay;
    }

    /**
     * Creates a pending order through the API with a fixed address and returns only its id, for
     * tests that need an order made outside the page.
     */
    private static int createOrder(int productId, int quantity) throws Exception {
        return ApiClient.getOrderApi().createOrder(Map.of("product_id", productId, "quantity", quantity,
                "address", "李四，139，上海")).execute().body().getOrder().getId();
    }

    /**
     * Page 1 with 50 per page and no filter; tests read index 0 as the order just made.
     */
    private static List<Order> orders() throws Exception {
        return ApiClient.getOrderApi().getOrders(1, 50, null).execute().body().getOrders();
    }

    /**
     * Searches every text shown in the latest dialog's window, collected by ShopTest.texts.
     */
    private static boolean shows(String text) {
        return ShopTest.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains(text);
    }

    private static String balanceText(double balance) {
        // Two decimals, matching the page's balance line; a balance of 100 gives the line ending
        // in 100.00.
        return String.format("当前 MEE 币余额 %.2f", balance);
    }

    /**
     * Returns null when no dialog has been shown yet, so waitFor conditions call equals on the
     * constant title rather than on this result.
     */
    private static String title() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    private static String message() {
        // Unlike title, this expects a dialog to exist and fails with an exception if none has
        // been shown.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static void click(int which) throws Exception {
        // Clicks a button of the latest dialog, then waits with an always-true condition so the
        // click's follow-up can run before the next check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        StandIn.waitFor(() -> true);
    }
}
