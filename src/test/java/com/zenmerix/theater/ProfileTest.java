/*
 * Drives the profile tab of MainActivity under Robolectric through registering, logging out and
 * back in, saving a shipping address, the update check with its download, and an admin publishing
 * an ad. The main field holds the controller of the last MainActivity built by profileTab, and
 * back and open both act on it. So each test calls profileTab before either of them. open clicks a
 * tab button, asserts which activity the resulting Intent targets and builds that activity, which
 * is how every sub-screen here is reached. StandIn runs for the whole class.
 */
package com.zenmerix.theater;

import static com.zenmerix.theater.ShopTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.zenmerix.theater.data.api.ApiClient;
import com.zenmerix.theater.data.model.Advertisement;
import com.zenmerix.theater.data.repository.AuthRepository;
import com.zenmerix.theater.ui.profile.*;
import com.zenmerix.theater.util.ShippingAddressManager;
import com.zenmerix.theater.util.StartupAdHelper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

/** Jobs 11, 13, 14 and 15 from the profile tab (and the way to job 12), against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * Set by profileTab; back and open throw a NullPointerException if they are called before it.
     */
    private ActivityController<MainActivity> main;

    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    @Before
    public void noStartupAd() {
        // Before each test, sets StartupAdHelper's static shownInProcess to true through
        // reflection, so MainActivity starts as if that flag had already been set in this process.
        ReflectionHelpers.setStaticField(StartupAdHelper.class, "shownInProcess", true);
    }

    private MainActivity profileTab() throws InterruptedException {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Switches to the profile tab by its key, then gives pending work a turn with an
        // always-true wait.
        main.get().selectTab("profile");
        StandIn.waitFor(() -> true);
        return main.get();
    }

    /** Back on the main screen, where the profile tab refreshes on resume. */
    private void back() throws InterruptedException {
        // Pausing and resuming the same controller runs onResume again, which stands for coming
        // back from a sub-screen.
        main.pause().resume();
        StandIn.waitFor(() -> true);
    }

    /** Clicks a button of the profile tab and starts the screen it opens. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(int button, Class<T> expected) {
        main.get().findViewById(button).performClick();
        // The started Intent is asserted before it is built, so a click that starts nothing fails
        // with a NullPointerException here.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return (T) Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Types into fields: id, text, id, text... */
    private static void type(Activity activity, Object... fields) {
        // Fields come in id and text pairs; an odd count throws ArrayIndexOutOfBoundsException,
        // and an id that is not an EditText throws ClassCastException.
        for (int i = 0; i < fields.length; i += 2) ((EditText) activity.findViewById((int) fields[i])).setText((String) fields[i + 1]);
    }

    @Test
    public void newUserRegistersLogsOutAndLogsInAgain() throws Exception {
        MainActivity tab = profileTab();
        RegisterActivity register = open(R.id.btn_register, RegisterActivity.class);
        type(register, R.id.edit_username, "new_fan", R.id.edit_password, "secret123", R.id.edit_nickname, "新影迷");
        // The harmless mistake: the email is left out.
        register.findViewById(R.id.btn_register).performClick();
        assertEquals("请填写用户名、密码、昵称和邮箱", ShadowToast.getTextOfLatestToast());
        type(register, R.id.edit_email, "fan@example.com", R.id.edit_invite_code, "DEMO2024");
        register.findViewById(R.id.btn_register).performClick();
        StandIn.waitFor(register::isFinishing);
        // The invite code is carried into the new account: the user cached after registering
        // reports inviter id 2.
        assertEquals(Integer.valueOf(2), new AuthRepository().getCachedUser().getInviterId());
        back();
        assertEquals("账号：new_fan", text(tab, R.id.text_username));
        // A regular account does not see the ad management button.
        assertEquals(View.GONE, tab.findViewById(R.id.btn_ad_manage).getVisibility());

        tab.findViewById(R.id.btn_logout).performClick();
        // Logging out clears the stored login at once, with no wait, and brings back the login
        // section.
        assertFalse(new AuthRepository().isLoggedIn());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.section_login).getVisibility());

        LoginActivity login = open(R.id.btn_login, LoginActivity.class);
        type(login, R.id.edit_username, "new_fan", R.id.edit_password, "wrong-pass");
        login.findViewById(R.id.btn_login).performClick();
        // A wrong password is reported in a toast and the screen stays open, so the same
        // LoginActivity is retried.
        StandIn.waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        type(login, R.id.edit_password, "secret123");
        login.findViewById(R.id.btn_login).performClick();
        StandIn.waitFor(login::isFinishing);
        back();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.section_user).getVisibility());
        assertEquals("账号：new_fan", text(tab, R.id.text_username));
    }

    @Test
    public void savesTheShippingAddressAndOpensTheOrdersList() throws Exception {
        new AuthRepository().login("demo_user", "demo123456");
        profileTab();
        ShippingAddressActivity edit = open(R.id.btn_shipping_address, ShippingAddressActivity.class);
        type(edit, R.id.edit_receiver_name, "张三", R.id.edit_receiver_phone, "13800000000", R.id.edit_receiver_address, "  ");
        // The harmless mistake: a blank address.
        edit.findViewById(R.id.btn_save_address).performClick();
        // An address of only two spaces counts as blank.
        assertEquals("请完整填写收货人、电话和地址", ShadowToast.getTextOfLatestToast());
        // On the rejected save the screen neither closes nor stores anything.
        assertFalse(edit.isFinishing() || new ShippingAddressManager(edit).hasAddress());
        type(edit, R.id.edit_receiver_address, "北京市朝阳区 1 号");
        edit.findViewById(R.id.btn_save_address).performClick();
        assertTrue(edit.isFinishing());
        ShippingAddressActivity again = open(R.id.btn_shipping_address, ShippingAddressActivity.class);
        // Reopening fills the form from the address just saved.
        assertEquals("北京市朝阳区 1 号", text(again, R.id.edit_receiver_address));

        open(R.id.btn_orders, OrderListActivity.class);
        // demo_user has no orders at this point, so the list reports that in a toast.
        StandIn.waitFor(() -> "暂无订单".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void updateCheckShowsTheNewVersionAndEnqueuesTheDownload() throws Exception {
        new AuthRepository().login("demo_user", "demo123456");
        MainActivity tab = profileTab();
        tab.findViewById(R.id.btn_check_update).performClick();
        AlertDialog dialog = WalletTest.awaitDialog("发现新版本");
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.startsWith("发现新版本 1.3.0") && message.contains("新增影视评论"));
        // The dialog also offers a negative button, so the update can be put off.
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        // The harmless mistake: installing updates is not allowed yet, so settings open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> true);
        Intent settings = shadowOf(tab).getNextStartedActivity();
        // Without permission to install packages, the positive button opens this package's
        // unknown-sources setting instead of downloading.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.zenmerix.theater", settings.getDataString());

        // Granting that permission on the shadow package manager makes the same steps enqueue a
        // download.
        shadowOf(tab.getPackageManager()).setCanRequestPackageInstalls(true);
        tab.findViewById(R.id.btn_check_update).performClick();
        WalletTest.awaitDialog("发现新版本").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> true);
        assertEquals("已开始下载更新包", ShadowToast.getTextOfLatestToast());
        DownloadManager.Request request = shadowOf(tab.getSystemService(DownloadManager.class)).getRequest(0);
        // The first DownloadManager request fetches the apk from the server's uploads path.
        assertEquals(ApiClient.getServerUrl() + "/uploads/zenmerix-theater-1.3.0.apk", shadowOf(request).getUri().toString());
        File apk = new File(shadowOf(request).getDestination().getPath());
        // The install step shares the download through the manifest's FileProvider.
        Uri shared = FileProvider.getUriForFile(tab, "com.zenmerix.theater.fileprovider", apk);
        // getUriForFile throws IllegalArgumentException unless the file lies under a root the
        // provider declares, so this also checks that the download lands in the app_downloads root
        // under the fixed update file name.
        assertEquals("content://com.zenmerix.theater.fileprovider/app_downloads/zenmerix-theater-update.apk", shared.toString());

        // Leaving the screen while the check runs shows no dialog on it.
        Dialog shown = ShadowDialog.getLatestDialog();
        tab.findViewById(R.id.btn_check_update).performClick();
        tab.finish();
        long until = System.currentTimeMillis() + 2000;
        // The wait ends on a new dialog or after two seconds; assertSame then shows that none came
        // after the screen was finished.
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != shown || System.currentTimeMillis() > until);
        assertSame(shown, ShadowDialog.getLatestDialog());

        // The check sends the installed version, so the latest one is told it is up to date.
        shadowOf(tab.getPackageManager()).getInternalMutablePackageInfo(tab.getPackageName()).versionCode = 36;
        // A fresh MainActivity is built so the check runs with version code 36, and the answer
        // comes as a toast instead of a dialog.
        profileTab().findViewById(R.id.btn_check_update).performClick();
        StandIn.waitFor(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void adminPublishesAnAdWithAnUploadedImage() throws Exception {
        new AuthRepository().login("admin", "admin123456");
        MainActivity tab = profileTab();
        // Only the admin account sees ad management.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.btn_ad_manage).getVisibility());
        AdManageActivity ads = open(R.id.btn_ad_manage, AdManageActivity.class);
        type(ads, R.id.edit_ad_title, "春季新片上线");
        // The harmless mistake: publishing before an image is picked.
        ads.findViewById(R.id.btn_publish_ad).performClick();
        assertEquals("请先选择广告图片", ShadowToast.getTextOfLatestToast());

        ads.findViewById(R.id.btn_choose_image).performClick();
        // Choosing an image sends an ACTION_OPEN_DOCUMENT Intent, which the test answers itself
        // below.
        Intent pick = shadowOf(ads).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
        Uri picked = Uri.parse("content://com.example.docs/ad.png");
        // The content resolver serves these bytes for the picked Uri, and receiveResult delivers
        // that Uri as the picker's RESULT_OK, so publishing uploads exactly these eleven bytes.
        shadowOf(ads.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png));
        shadowOf(ads).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        ads.findViewById(R.id.btn_publish_ad).performClick();
        StandIn.waitFor(ads::isFinishing);
        assertEquals("广告已发布", ShadowToast.getTextOfLatestToast());
        String image = null;
        // Finds the new ad among the movie_grid ads by title; the last match wins, and no match
        // leaves image null, so the URL constructor then throws.
        for (Advertisement ad : ApiClient.getAdsApi().getAds("movie_grid").execute().body().getAds()) {
            if (ad.getTitle().equals("春季新片上线")) image = ad.getImageUrl();
        }
        // Downloading the image again and comparing bytes shows the upload is served back
        // unchanged.
        try (InputStream in = new URL(image).openStream()) {
            assertArrayEquals(png, in.readAllBytes());
        }
    }
}
