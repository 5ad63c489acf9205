/*
 * Tests the wallet screen and the recharge tab under Robolectric against the StandIn server with
 * its default seed. Each test signs in with a seeded account through AuthRepository, builds
 * WalletActivity or MainActivity and clicks buttons, and StandIn.waitFor runs the main looper
 * until replies show in views, toasts or dialogs. awaitDialog finds a dialog by its title, and the
 * text helpers flatten an area into one "|"-joined string, so a single assertion can compare a
 * whole list or label.
 */
package com.zenmerix.theater;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmerix.theater.data.repository.AuthRepository;
import com.zenmerix.theater.ui.profile.WalletActivity;
import com.zenmerix.theater.util.StartupAdHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 10: the wallet (WalletActivity and the recharge tab) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {
    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    /**
     * Only the latest recorded dialog is checked, so the wait holds until the dialog with this
     * title is the newest one and is showing.
     */
    static AlertDialog awaitDialog(String title) throws InterruptedException {
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** All texts under a view, joined by "|". */
    private static String texts(View view) {
        // A TextView gives its text plus "|", so a balance reading 500.00 becomes "500.00|";
        // groups join their children in order, and other views add nothing.
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    private static String text(Activity activity, int id) {
        return texts(activity.findViewById(id));
    }

    @Test
    public void demoUserRechargesByAlipayAndUsdtAndBuysAVipMonth() throws Exception {
        new AuthRepository().login("demo_user", "demo123456");
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        // The seeded balance of demo_user is 500.00 MEE and the account has no records yet.
        StandIn.waitFor(() -> text(wallet, R.id.text_balance).equals("500.00|"));
        assertEquals("暂无 MEE 币记录|", text(wallet, R.id.layout_records));

        // Alipay, the preselected channel: the order's payment images.
        wallet.findViewById(R.id.btn_recharge_50).performClick();
        // All texts in the dialog's decor view are searched, so the amount, the order number label
        // and the payment image caption can sit in any of its views.
        String images = texts(awaitDialog("支付宝付款图片").getWindow().getDecorView());
        assertTrue(images, images.contains("50.00 MEE 币") && images.contains("订单号") && images.contains("支付宝收款码"));
        StandIn.waitFor(() -> text(wallet, R.id.layout_records).startsWith("待支付充值订单 50.00"));

        // The harmless mistake: the MEE wallet is not available and does not become the channel.
        wallet.findViewById(R.id.method_mee_wallet).performClick();
        assertEquals("MEE 币钱包功能正在开发中", ShadowToast.getTextOfLatestToast());
        // A refused channel leaves the previous selection in place, which is still Alipay.
        assertEquals("当前方式：支付宝|", text(wallet, R.id.text_selected_method));

        // USDT: the method's dialog, then the order's channel dialog opening its payment URL.
        wallet.findViewById(R.id.method_usdt).performClick();
        awaitDialog("USDT 充值").dismiss();
        wallet.findViewById(R.id.btn_recharge_100).performClick();
        AlertDialog channel = awaitDialog("前往充值通道");
        String message = shadowOf(channel).getMessage().toString();
        assertTrue(message, message.contains("100.00 MEE 币") && message.contains("USDT") && message.contains("订单号：RC"));
        // The positive button opens the payment URL; waiting on a condition that is always true
        // runs the main looper once so the started intent is recorded.
        channel.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> true);
        Intent pay = shadowOf(wallet).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertTrue(pay.getDataString(), pay.getDataString().contains("/pay/recharge/RC"));
        StandIn.waitFor(() -> text(wallet, R.id.layout_records).startsWith("待支付充值订单 100.00"));
        // Pending recharge orders leave the balance unchanged.
        assertEquals("500.00|", text(wallet, R.id.text_balance));

        // VIP month: 30 debited and listed, the success dialog, the user stored, the result set.
        wallet.findViewById(R.id.btn_vip_month).performClick();
        assertTrue(shadowOf(awaitDialog("VIP 开通成功")).getMessage().toString().contains("有效期至"));
        // The month costs 30, so 500.00 minus 30 gives 470.00, and a record line shows the debit.
        StandIn.waitFor(() -> text(wallet, R.id.text_balance).equals("470.00|"));
        assertTrue(text(wallet, R.id.layout_records).contains("|开通月度 VIP\n-30.00 MEE 币  MEE 币余额 470.00 MEE 币|"));
        assertTrue(text(wallet, R.id.text_vip_status).startsWith("VIP 到期 20"));
        assertTrue(new AuthRepository().getCachedUser().isVip());
        // The wallet sets RESULT_OK after the purchase, so the screen that opened it can tell that
        // the user changed.
        assertEquals(Activity.RESULT_OK, shadowOf(wallet).getResultCode());
        wallet.findViewById(R.id.btn_back).performClick();
        assertTrue(wallet.isFinishing());

        // The profile tab shows the expiry as a date, as the wallet does.
        ReflectionHelpers.setStaticField(StartupAdHelper.class, "shownInProcess", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.selectTab("profile");
        StandIn.waitFor(() -> text(main, R.id.text_vip_status).startsWith("VIP会员"));
        // The regex demands a yyyy-mm-dd date after the label, followed by the closing "|" of the
        // text helper.
        assertTrue(text(main, R.id.text_vip_status).matches("VIP会员，到期：20\\d\\d-\\d\\d-\\d\\d\\|"));
    }

    @Test
    public void userWithoutBalanceIsRefusedVipOnTheRechargeTab() throws Exception {
        ReflectionHelpers.setStaticField(StartupAdHelper.class, "shownInProcess", true);
        // The poor_user account starts with a balance of 0.00, below the 30 the month needs.
        new AuthRepository().login("poor_user", "poor123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.selectTab("recharge");
        // The tab's views may not exist yet, so the balance view is checked for null before its
        // text is read.
        StandIn.waitFor(() -> main.findViewById(R.id.text_balance) != null && text(main, R.id.text_balance).equals("0.00|"));
        assertEquals(View.GONE, main.findViewById(R.id.layout_recharge_header_bar).getVisibility());

        main.findViewById(R.id.btn_vip_month).performClick();
        StandIn.waitFor(() -> "MEE 币余额不足，开通月度 VIP需要 30 MEE 币".equals(ShadowToast.getTextOfLatestToast()));
        // A refusal must leave the cached user without VIP and the status line unchanged.
        assertFalse(new AuthRepository().getCachedUser().isVip());
        assertEquals("钻石 0  ·  当前非 VIP|", text(main, R.id.text_vip_status));
    }
}
