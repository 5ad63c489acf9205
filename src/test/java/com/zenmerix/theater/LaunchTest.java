/*
 * A single test that drives MainActivity against the StandIn server. It checks the first product
 * title on the shop tab and that a startup dialog appears. It then checks that each
 * bottom-navigation item shows the fragment with the matching tag, and that after recreate the
 * chat tab stays selected and visible while no new startup dialog is showing. The shownInProcess
 * flag is reset first, so the ad appears no matter what earlier tests in the same process did.
 */
package com.zenmerix.theater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zenmerix.theater.util.StartupAdHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Job 1: the app starts on the shop tab with the stand-in's products and switches tabs. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    @Test
    public void showsShopProductsSwitchesTabsAndRestoresTheSelectedTab() throws Exception {
        // Reset by reflection because the flag is static and survives between tests in one
        // process; renaming it breaks this line at run time.
        ReflectionHelpers.setStaticField(StartupAdHelper.class, "shownInProcess", false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        RecyclerView products = activity.findViewById(R.id.recycler_products);
        StandIn.waitFor(() -> products.getAdapter().getItemCount() > 0);
        // measure(0, 0) passes unspecified size specs; the explicit layout at 1080 by 4000 pixels
        // is what creates the child rows read next.
        products.measure(0, 0);
        products.layout(0, 0, 1080, 4000);
        TextView firstTitle = products.getChildAt(0).findViewById(R.id.text_product_title);
        assertEquals("无线降噪蓝牙耳机", firstTitle.getText().toString());

        // The startup_popup ad shows once, on the fresh launch.
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // Kept so the final assertion can tell this dialog apart from any dialog shown after
        // recreate.
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());

        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        // Parallel arrays: tag i must belong to item i. Shop comes last, so the loop ends back on
        // the tab the app started with.
        String[] tags = {"main_movie", "main_chat", "main_recharge", "main_profile", "main_shop"};
        int[] items = {R.id.nav_movie, R.id.nav_chat, R.id.nav_recharge, R.id.nav_profile, R.id.nav_shop};
        for (int i = 0; i < items.length; i++) {
            nav.setSelectedItemId(items[i]);
            // A waitFor whose condition already holds, run after each switch before the fragment
            // is looked up.
            StandIn.waitFor(() -> true);
            Fragment shown = activity.getSupportFragmentManager().findFragmentByTag(tags[i]);
            assertNotNull(shown);
            assertTrue(tags[i], shown.isVisible());
        }

        nav.setSelectedItemId(R.id.nav_chat);
        // Chat is selected before recreate so the restore can be checked against a tab other than
        // the starting one.
        ad.dismiss();
        // recreate replaces the activity, so controller.get afterwards returns a new instance.
        controller.recreate();
        MainActivity restored = controller.get();
        StandIn.waitFor(() -> true);
        assertEquals(R.id.nav_chat, ((BottomNavigationView) restored.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        assertTrue(restored.getSupportFragmentManager().findFragmentByTag("main_chat").isVisible());
        assertFalse(restored.getSupportFragmentManager().findFragmentByTag("main_shop").isVisible());
        // Fails only when the latest dialog is a different one and it is showing. Either the
        // dismissed ad is still the latest, or any newer dialog is not visible.
        assertFalse(ShadowDialog.getLatestDialog() != ad && ShadowDialog.getLatestDialog().isShowing());
    }
}
