/*
 * Hosts five bottom-navigation sections in one container, keeping each section's fragment alive
 * and switching by hiding and showing instead of replacing. onCreate reuses fragments the
 * FragmentManager restored under fixed tags, or builds new ones, then reselects the saved tab.
 * Taps reach onNavigationItemSelected, and text requests to selectTab go through the navigation
 * view, so both end in switchFragment. currentFragment tracks what is visible, and selectedTabId
 * is written to saved state so recreation returns to the same tab.
 */
package com.zenmerix.theater;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zenmerix.theater.ui.chat.ChatFragment;
import com.zenmerix.theater.ui.movie.MovieFragment;
import com.zenmerix.theater.ui.profile.ProfileFragment;
import com.zenmerix.theater.ui.profile.RechargeFragment;
import com.zenmerix.theater.ui.shop.ShopFragment;
import com.zenmerix.theater.util.StartupAdHelper;

import java.util.Locale;

public class MainActivity extends AppCompatActivity implements
        BottomNavigationView.OnNavigationItemSelectedListener {

    private static final String TAG_SHOP = "main_shop";
    private static final String TAG_MOVIE = "main_movie";
    private static final String TAG_CHAT = "main_chat";
    private static final String TAG_RECHARGE = "main_recharge";
    private static final String TAG_PROFILE = "main_profile";
    private static final String STATE_SELECTED_TAB = "selected_tab";

    private BottomNavigationView bottomNav;

    private ShopFragment shopFragment;
    private MovieFragment movieFragment;
    private ChatFragment chatFragment;
    private RechargeFragment rechargeFragment;
    private ProfileFragment profileFragment;
    private Fragment currentFragment;
    /**
     * Changed only by onNavigationItemSelected for a handled item, and read back from saved state
     * in onCreate.
     */
    private int selectedTabId = R.id.nav_shop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bottomNav = findViewById(R.id.bottom_navigation);
        bottomNav.setOnNavigationItemSelectedListener(this);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Looking up by tag first keeps fragments the system recreated on restore, so each section
        // keeps a single instance.
        shopFragment = fragmentOrNew(fragmentManager.findFragmentByTag(TAG_SHOP), ShopFragment.class);
        movieFragment = fragmentOrNew(fragmentManager.findFragmentByTag(TAG_MOVIE), MovieFragment.class);
        chatFragment = fragmentOrNew(fragmentManager.findFragmentByTag(TAG_CHAT), ChatFragment.class);
        rechargeFragment = fragmentOrNew(fragmentManager.findFragmentByTag(TAG_RECHARGE), RechargeFragment.class);
        profileFragment = fragmentOrNew(fragmentManager.findFragmentByTag(TAG_PROFILE), ProfileFragment.class);

        // After a restore, the visible fragment is the one currently shown.
        for (Fragment fragment : fragmentManager.getFragments()) {
            // The first added, unhidden fragment wins; on a fresh start nothing is added, so
            // currentFragment stays null and the first switch hides nothing.
            if (fragment.isAdded() && !fragment.isHidden()) {
                currentFragment = fragment;
                break;
            }
        }

        selectedTabId = savedInstanceState == null ? R.id.nav_shop
                : savedInstanceState.getInt(STATE_SELECTED_TAB, R.id.nav_shop);
        bottomNav.setSelectedItemId(selectedTabId);
        // Covers the case where setSelectedItemId does not reach the listener; when it did,
        // currentFragment already matches and switchFragment returns early.
        switchFragment(fragmentForTab(selectedTabId));

        // Only on a fresh launch, so recreation such as rotation does not show the startup ad
        // again.
        if (savedInstanceState == null) {
            StartupAdHelper.showIfAvailable(this);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T fragmentOrNew(Fragment fragment, Class<T> type) {
        // A null lookup fails isInstance, so a missing fragment is built from its no-argument
        // constructor; for example, no TAG_CHAT fragment yields a new ChatFragment.
        if (type.isInstance(fragment)) {
            return (T) fragment;
        }
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("无法创建主页板块", e);
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_shop) {
            switchFragment(shopFragment);
        } else if (id == R.id.nav_movie) {
            switchFragment(movieFragment);
        } else if (id == R.id.nav_chat) {
            switchFragment(chatFragment);
        } else if (id == R.id.nav_recharge) {
            switchFragment(rechargeFragment);
        } else if (id == R.id.nav_profile) {
            switchFragment(profileFragment);
        } else {
            // Unknown ids return false, leaving selectedTabId and the shown fragment unchanged.
            return false;
        }
        selectedTabId = id;
        return true;
    }

    public boolean selectTab(String tab) {
        if (tab == null) {
            return false;
        }
        // Locale.ROOT keeps lowercasing independent of the device language; for example, " VIP "
        // becomes "vip" and selects the recharge tab.
        String normalized = tab.trim().toLowerCase(Locale.ROOT);
        if ("shop".equals(normalized) || "mall".equals(normalized)) {
            // Selecting through the navigation view keeps the highlighted item, the visible
            // fragment and selectedTabId in step via the listener.
            bottomNav.setSelectedItemId(R.id.nav_shop);
            return true;
        }
        if ("movie".equals(normalized) || "video".equals(normalized)) {
            bottomNav.setSelectedItemId(R.id.nav_movie);
            return true;
        }
        if ("chat".equals(normalized) || "message".equals(normalized)) {
            bottomNav.setSelectedItemId(R.id.nav_chat);
            return true;
        }
        if ("recharge".equals(normalized) || "wallet".equals(normalized) || "vip".equals(normalized)) {
            bottomNav.setSelectedItemId(R.id.nav_recharge);
            return true;
        }
        if ("profile".equals(normalized) || "mine".equals(normalized) || "user".equals(normalized)) {
            bottomNav.setSelectedItemId(R.id.nav_profile);
            return true;
        }
        return false;
    }

    private void switchFragment(Fragment next) {
        if (currentFragment == next) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Each fragment is added once, with its tag so onCreate can find it later; after that it
        // is only hidden or shown.
        if (!next.isAdded()) {
            transaction.add(R.id.fragment_container, next, tagFor(next));
        }
        if (currentFragment != null) {
            transaction.hide(currentFragment);
        }
        transaction.show(next);
        transaction.commit();
        // Set at once although the commit runs later, so a repeated request for the same fragment
        // stops at the equality check.
        currentFragment = next;
    }

    private String tagFor(Fragment fragment) {
        if (fragment instanceof ShopFragment) {
            return TAG_SHOP;
        }
        if (fragment instanceof MovieFragment) {
            return TAG_MOVIE;
        }
        if (fragment instanceof ChatFragment) {
            return TAG_CHAT;
        }
        if (fragment instanceof RechargeFragment) {
            return TAG_RECHARGE;
        }
        // Any fragment not matched above is tagged as the profile section.
        return TAG_PROFILE;
    }

    private Fragment fragmentForTab(int tabId) {
        if (tabId == R.id.nav_movie) {
            return movieFragment;
        }
        if (tabId == R.id.nav_chat) {
            return chatFragment;
        }
        if (tabId == R.id.nav_recharge) {
            return rechargeFragment;
        }
        if (tabId == R.id.nav_profile) {
            return profileFragment;
        }
        // Unrecognised ids fall back to the shop section.
        return shopFragment;
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Only the tab id is stored; the fragments come back through the FragmentManager and are
        // matched by tag in onCreate.
        outState.putInt(STATE_SELECTED_TAB, selectedTabId);
        super.onSaveInstanceState(outState);
    }
}
