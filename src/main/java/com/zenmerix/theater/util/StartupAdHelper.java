/*
 * Fetches the startup_popup ad slot on a background thread and, if it returns at least one ad,
 * shows the first one as a custom dialog on the main thread. A process-wide flag is set only once
 * the dialog is actually being built. It limits the popup to one showing per process, while a
 * failed or empty request leaves it unset so a later call can try again. The dialog's view tree is
 * built in code, with roundRect supplying rounded backgrounds and dp converting sizes to pixels.
 */
package com.zenmerix.theater.util;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.zenmerix.theater.R;
import com.zenmerix.theater.data.api.AdsApi;
import com.zenmerix.theater.data.api.ApiClient;
import com.zenmerix.theater.data.model.Advertisement;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Response;

/**
 * 启动弹窗广告，内容由资源位接口控制。
 */
public class StartupAdHelper {

    /**
     * Static, so it survives activity recreation but resets when the process restarts; it is
     * written only in showDialog, which runs on the main thread.
     */
    private static boolean shownInProcess = false;

    private StartupAdHelper() {
    }

    public static void showIfAvailable(AppCompatActivity activity) {
        // This early check avoids a network call once the ad has been shown. It is repeated in
        // showDialog because two calls made before the first dialog appears would both pass here.
        if (shownInProcess || activity == null || activity.isFinishing()) {
            return;
        }

        // Creates a new executor on each call; it is shut down once the request is queued.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                Response<AdsApi.AdListResponse> response = ApiClient.getAdsApi()
                        .getAds("startup_popup")
                        .execute();
                if (!response.isSuccessful() || response.body() == null) {
                    return;
                }
                List<Advertisement> ads = response.body().getAds();
                if (ads == null || ads.isEmpty()) {
                    return;
                }

                Advertisement ad = ads.get(0);
                // The posted lambda holds the activity across the request, and the activity may
                // have finished by the time it runs, which is why showDialog checks its state
                // again.
                new Handler(Looper.getMainLooper()).post(() -> showDialog(activity, ad));
            } catch (Exception ignored) {
                // 广告加载失败时静默忽略。
            }
        });
        // shutdown does not cancel the queued task; the thread ends after that task finishes.
        executor.shutdown();
    }

    private static void showDialog(AppCompatActivity activity, Advertisement ad) {
        // isDestroyed is checked as well because the post can run after the activity is gone, and
        // a dialog cannot be shown on a destroyed activity.
        if (shownInProcess || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // Set before the views are built, so an exception further down still counts as shown for
        // this process.
        shownInProcess = true;

        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        FrameLayout root = new FrameLayout(activity);
        // Dark background with 22dp corners and no border, since roundRect skips the stroke when
        // its width is 0.
        root.setBackground(roundRect(0xFF15100E, dp(activity, 22), 0, 0));

        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        FrameLayout.LayoutParams imageLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(activity, 520));
        root.addView(imageView, imageLp);

        View scrim = new View(activity);
        // Alpha 0x22 is about 13% black, a light tint over the image.
        scrim.setBackgroundColor(0x22000000);
        root.addView(scrim, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(activity, 520)));

        TextView close = new TextView(activity);
        close.setText("×");
        close.setTextColor(0xFFFFFFFF);
        close.setTextSize(24);
        close.setGravity(Gravity.CENTER);
        close.setBackground(roundRect(0x77000000, dp(activity, 22), 0, 0));
        FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(
                dp(activity, 42), dp(activity, 42), Gravity.END | Gravity.TOP);
        closeLp.setMargins(0, dp(activity, 10), dp(activity, 10), 0);
        root.addView(close, closeLp);

        LinearLayout signCard = new LinearLayout(activity);
        signCard.setOrientation(LinearLayout.VERTICAL);
        signCard.setGravity(Gravity.CENTER);
        signCard.setPadding(dp(activity, 18), dp(activity, 18), dp(activity, 18), dp(activity, 16));
        signCard.setBackground(roundRect(0xFFFFFBF2, dp(activity, 16), 0xFFEBC48B, dp(activity, 2)));
        signCard.setElevation(dp(activity, 8));

        TextView title = new TextView(activity);
        title.setText(ad.getTitle() != null ? ad.getTitle() : "精彩推荐");
        title.setTextColor(0xFF2A1B14);
        title.setTextSize(23);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(null, Typeface.BOLD);
        title.setMaxLines(2);
        signCard.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView desc = new TextView(activity);
        desc.setText(ad.getDescription() != null ? ad.getDescription() : "");
        desc.setTextColor(0xFF72513E);
        desc.setTextSize(15);
        desc.setGravity(Gravity.CENTER);
        desc.setLineSpacing(dp(activity, 2), 1.0f);
        desc.setPadding(0, dp(activity, 8), 0, 0);
        desc.setMaxLines(4);
        signCard.addView(desc, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        String targetUrl = ad.getLinkUrl();
        // The button appears only for a non-blank link. The same test further down decides whether
        // the root is clickable, so a visible button always means a tap opens the link.
        if (targetUrl != null && !targetUrl.trim().isEmpty()) {
            TextView cta = new TextView(activity);
            cta.setText("立即查看");
            cta.setGravity(Gravity.CENTER);
            cta.setTextColor(0xFFFFFFFF);
            cta.setTextSize(14);
            cta.setTypeface(null, Typeface.BOLD);
            cta.setBackground(roundRect(0xFFFF5F8F, dp(activity, 18), 0, 0));
            LinearLayout.LayoutParams ctaLp = new LinearLayout.LayoutParams(
                    dp(activity, 108), dp(activity, 36));
            ctaLp.setMargins(0, dp(activity, 14), 0, 0);
            signCard.addView(cta, ctaLp);
        }

        LinearLayout handRow = new LinearLayout(activity);
        handRow.setGravity(Gravity.CENTER);
        View leftHand = new View(activity);
        leftHand.setBackground(roundRect(0xFFFFC79E, dp(activity, 14), 0xFFE9A87C, dp(activity, 1)));
        View spacer = new View(activity);
        View rightHand = new View(activity);
        rightHand.setBackground(roundRect(0xFFFFC79E, dp(activity, 14), 0xFFE9A87C, dp(activity, 1)));
        // Two 28 by 24dp rounded shapes with a 124dp empty gap between them, so the row spans
        // 180dp, centred in its full width.
        handRow.addView(leftHand, new LinearLayout.LayoutParams(dp(activity, 28), dp(activity, 24)));
        handRow.addView(spacer, new LinearLayout.LayoutParams(dp(activity, 124), dp(activity, 1)));
        handRow.addView(rightHand, new LinearLayout.LayoutParams(dp(activity, 28), dp(activity, 24)));
        FrameLayout.LayoutParams handLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 30), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        // Lifted 152dp from the bottom so it sits above the card, which is placed 28dp up.
        handLp.setMargins(0, 0, 0, dp(activity, 152));
        root.addView(handRow, handLp);

        FrameLayout.LayoutParams signLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        signLp.setMargins(dp(activity, 22), 0, dp(activity, 22), dp(activity, 28));
        root.addView(signCard, signLp);

        if (targetUrl != null && !targetUrl.trim().isEmpty()) {
            root.setClickable(true);
            // The listener is on the root, so a tap anywhere on the popup opens the link,
            // including the button, which has no listener of its own. The dialog is dismissed only
            // after startActivity succeeds; if it fails, a toast is shown and the dialog stays
            // open.
            root.setOnClickListener(v -> {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl)));
                    dialog.dismiss();
                } catch (Exception e) {
                    Toast.makeText(activity, "无法打开广告链接", Toast.LENGTH_SHORT).show();
                }
            });
        }

        close.setOnClickListener(v -> dialog.dismiss());

        // Glide ties the load to the activity's lifecycle, and the placeholder drawable is shown
        // both while loading and when loading fails.
        Glide.with(activity)
                .load(ad.getImageUrl())
                .placeholder(R.drawable.ic_placeholder_product)
                .error(R.drawable.ic_placeholder_product)
                .centerCrop()
                .into(imageView);

        dialog.setView(root);
        dialog.setCanceledOnTouchOutside(true);
        // The window exists only once the dialog is shown, so the window is sized here. The
        // transparent window background lets the root's rounded corners show through.
        dialog.setOnShowListener(d -> {
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // The width is the screen width less 42dp, capped at 390dp. Example: a 360dp
                // screen at density 2 gives 720 - 84 = 636px, below the 780px cap, so 636px is
                // used.
                int width = Math.min(
                        activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 42),
                        dp(activity, 390));
                dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
        dialog.show();
    }

    private static GradientDrawable roundRect(int color, int radius, int strokeColor, int strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        // A zero or negative width skips the border, and strokeColor is then ignored.
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        return drawable;
    }

    private static int dp(AppCompatActivity activity, int value) {
        // Adding 0.5 before truncating rounds to the nearest pixel; for example, 22dp at density
        // 2.75 gives 60.5 + 0.5 = 61px.
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }
}
