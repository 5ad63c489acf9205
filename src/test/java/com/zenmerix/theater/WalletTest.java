package com.zenmerix.theater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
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

    private static AlertDialog awaitDialog(String titlePart) throws InterruptedException {
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()).contains(titlePart));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String firstRecord(Activity activity) {
        LinearLayout records = activity.findViewById(R.id.layout_records);
        return records.getChildCount() == 0 ? "" : ((TextView) records.getChildAt(0)).getText().toString();
    }

    @Test
    public void demoUserRechargesByAlipayAndUsdtAndBuysAVipMonth() throws Exception {
        new AuthRepository().login("demo_user", "demo123456");
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        TextView balance = wallet.findViewById(R.id.text_balance);
        TextView method = wallet.findViewById(R.id.text_selected_method);
        StandIn.waitFor(() -> "500.00".equals(balance.getText().toString()));
        assertEquals("\u6682\u65e0 MEE \u5e01\u8bb0\u5f55", firstRecord(wallet));
        assertTrue(method.getText().toString().contains("\u652f\u4ed8\u5b9d"));

        // Alipay (the preselected channel): the order's payment images are shown.
        wallet.findViewById(R.id.btn_recharge_50).performClick();
        AlertDialog images = awaitDialog("\u652f\u4ed8\u5b9d\u4ed8\u6b3e\u56fe\u7247");
        assertTrue(findText(images.getWindow().getDecorView(), "50.00 MEE").getText().toString().contains("RC"));
        assertTrue(findText(images.getWindow().getDecorView(), "\u652f\u4ed8\u5b9d\u6536\u6b3e\u7801") != null);
        StandIn.waitFor(() -> firstRecord(wallet).startsWith("\u5f85\u652f\u4ed8\u5145\u503c\u8ba2\u5355 50.00"));
        images.dismiss();

        // The harmless mistake: the MEE wallet is not available and does not become the channel.
        wallet.findViewById(R.id.method_mee_wallet).performClick();
        assertEquals("MEE \u5e01\u94b1\u5305\u529f\u80fd\u6b63\u5728\u5f00\u53d1\u4e2d", ShadowToast.getTextOfLatestToast());
        assertTrue(method.getText().toString().contains("\u652f\u4ed8\u5b9d"));

        // USDT: the method dialog, then the order's channel dialog opening the payment URL.
        wallet.findViewById(R.id.method_usdt).performClick();
        assertEquals("USDT \u5145\u503c", String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
        ShadowDialog.getLatestDialog().dismiss();
        wallet.findViewById(R.id.btn_recharge_100).performClick();
        AlertDialog channel = awaitDialog("\u524d\u5f80\u5145\u503c\u901a\u9053");
        String message = String.valueOf(shadowOf(channel).getMessage());
        assertTrue(message, message.contains("100.00 MEE \u5e01") && message.contains("USDT") && message.contains("\u8ba2\u5355\u53f7\uff1aRC"));
        channel.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> true);
        Intent pay = shadowOf(wallet).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertTrue(pay.getDataString(), pay.getDataString().contains("/pay/recharge/RC"));
        StandIn.waitFor(() -> firstRecord(wallet).startsWith("\u5f85\u652f\u4ed8\u5145\u503c\u8ba2\u5355 100.00"));
        assertEquals("500.00", balance.getText().toString());

        // VIP month: debited 30, the success dialog, the user stored and the result set.
        wallet.findViewById(R.id.btn_vip_month).performClick();
        AlertDialog vip = awaitDialog("VIP \u5f00\u901a\u6210\u529f");
        assertTrue(String.valueOf(shadowOf(vip).getMessage()).contains("\u6709\u6548\u671f\u81f3"));
        StandIn.waitFor(() -> "470.00".equals(balance.getText().toString()));
        assertTrue(((TextView) wallet.findViewById(R.id.text_vip_status)).getText().toString().startsWith("VIP\u4f1a\u5458 \u5230\u671f 20"));
        assertTrue(new AuthRepository().getCachedUser().isVip());
        assertEquals(Activity.RESULT_OK, shadowOf(wallet).getResultCode());
        wallet.findViewById(R.id.btn_back).performClick();
        assertTrue(wallet.isFinishing());
    }

    @Test
    public void userWithoutBalanceIsRefusedVipOnTheRechargeTab() throws Exception {
        ReflectionHelpers.setStaticField(StartupAdHelper.class, "shownInProcess", true);
        new AuthRepository().login("poor_user", "poor123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.selectTab("recharge");
        StandIn.waitFor(() -> true);
        TextView balance = main.findViewById(R.id.text_balance);
        StandIn.waitFor(() -> "0.00".equals(balance.getText().toString()));
        // Embedded: no header bar (that is the standalone screen's).
        assertEquals(View.GONE, main.findViewById(R.id.layout_recharge_header_bar).getVisibility());

        main.findViewById(R.id.btn_vip_month).performClick();
        StandIn.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("\u4f59\u989d\u4e0d\u8db3"));
        assertEquals("MEE \u5e01\u4f59\u989d\u4e0d\u8db3\uff0c\u5f00\u901a\u6708\u5ea6 VIP\u9700\u8981 30 MEE \u5e01", ShadowToast.getTextOfLatestToast());
        assertTrue(new AuthRepository().getCachedUser() != null && !new AuthRepository().getCachedUser().isVip());
        assertEquals("\u94bb\u77f3 0  \u00b7  \u5f53\u524d\u975e VIP", ((TextView) main.findViewById(R.id.text_vip_status)).getText().toString());
    }

    private static TextView findText(View view, String part) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(part)) return (TextView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), part);
                if (found != null) return found;
            }
        }
        return null;
    }
}
