/*
 * Shows the payment images for a payment channel in dialogs built entirely in code. fetchAndShow
 * runs a blocking Retrofit call on a new thread and posts the outcome back to the main thread.
 * From there it calls show, or showLoadFailed when the call throws. show lays up to four images
 * out in a two-column grid of cards built by imageCard. Tapping a card opens showSelected with a
 * large copy of that image. amountLine and orderLine supply optional text lines, and dp converts
 * layout sizes for every view built here.
 */
package com.zenmerix.theater.ui.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zenmerix.theater.R;
import com.zenmerix.theater.data.api.ApiClient;
import com.zenmerix.theater.data.api.PaymentApi;
import com.zenmerix.theater.data.model.PaymentImage;

import java.util.List;

import retrofit2.Response;

public class PaymentImageDialog {

    /**
     * Cap on how many images the grid shows; any further images in the list are ignored.
     */
    private static final int MAX_PAYMENT_IMAGES = 4;
    /**
     * Cards per grid row; each row gets this many equal-width slots.
     */
    private static final int GRID_COLUMNS = 2;

    public static void fetchAndShow(Activity activity, String channel,
                                    String fallbackTitle, String amountText, String orderNo) {
        // The toast appears at once, before the request starts, so the user sees feedback while
        // the thread runs.
        Toast.makeText(activity, "正在读取" + fallbackTitle + "付款图片...", Toast.LENGTH_SHORT).show();
        // Handler on the main looper, so both result branches below touch views on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                // execute() blocks, which is why the call runs on its own thread and never on the
                // main thread.
                Response<PaymentApi.PaymentChannelResponse> response =
                        ApiClient.getPaymentApi().getPaymentImages(channel).execute();
                handler.post(() -> {
                    // The activity may have been closed while the request ran; building a dialog
                    // on a finishing activity is skipped.
                    if (activity.isFinishing()) return;
                    if (response.isSuccessful() && response.body() != null) {
                        // The server's channel name wins; fallbackTitle is used only when the body
                        // carries none.
                        String title = response.body().getChannelName() != null
                                ? response.body().getChannelName() : fallbackTitle;
                        show(activity, title, amountText, orderNo, response.body().getImages());
                    } else {
                        // An HTTP error or empty body passes null images, so show takes its "no
                        // images available" branch rather than the load-failed dialog.
                        show(activity, fallbackTitle, amountText, orderNo, null);
                    }
                });
            } catch (Exception e) {
                handler.post(() -> {
                    if (activity.isFinishing()) return;
                    // Only a thrown exception, such as a network failure, reaches the load-failed
                    // dialog.
                    showLoadFailed(activity, fallbackTitle, amountText, orderNo);
                });
            }
        }).start();
    }

    public static void show(Activity activity, String channelName, String amountText,
                            String orderNo, List<PaymentImage> images) {
        // Public entry point, so it guards null and finishing activities itself; callers need not
        // check.
        if (activity == null || activity.isFinishing()) return;
        // A null or empty list gets a message-only dialog and no grid.
        if (images == null || images.isEmpty()) {
            new AlertDialog.Builder(activity)
                    .setTitle(channelName + "付款图片")
                    .setMessage("当前还没有可选的" + channelName
                            + "付款图片。请在后台“支付图片”中上传并启用后再使用，或先联系平台客服。"
                            + orderLine(orderNo))
                    .setPositiveButton("知道了", null)
                    .show();
            return;
        }

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(activity, 16), dp(activity, 12), dp(activity, 16), dp(activity, 8));

        TextView intro = new TextView(activity);
        intro.setText("请选择一张付款图片完成转账。付款后请等待后台人工审核入账。"
                + amountLine(amountText) + orderLine(orderNo));
        intro.setTextSize(14);
        intro.setTextColor(activity.getResources().getColor(R.color.text_secondary));
        intro.setLineSpacing(dp(activity, 2), 1.0f);
        root.addView(intro);

        TextView tip = new TextView(activity);
        // shown is at most MAX_PAYMENT_IMAGES: with 6 images it is 4, with 3 it is 3.
        int shown = Math.min(MAX_PAYMENT_IMAGES, images.size());
        tip.setText("当前显示 " + shown + "/" + MAX_PAYMENT_IMAGES + " 张付款图片");
        tip.setTextSize(12);
        tip.setTextColor(activity.getResources().getColor(R.color.text_secondary));
        tip.setPadding(0, dp(activity, 8), 0, 0);
        root.addView(tip);

        LinearLayout grid = new LinearLayout(activity);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(0, dp(activity, 12), 0, 0);
        root.addView(grid);

        // rowStart steps by GRID_COLUMNS: for shown = 3 the rows start at 0 and 2.
        for (int rowStart = 0; rowStart < shown; rowStart += GRID_COLUMNS) {
            LinearLayout rowLayout = new LinearLayout(activity);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setGravity(Gravity.CENTER);
            grid.addView(rowLayout, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            for (int col = 0; col < GRID_COLUMNS; col++) {
                int index = rowStart + col;
                // Width 0 with weight 1 splits the row equally between the GRID_COLUMNS slots.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1);
                params.setMargins(dp(activity, 4), dp(activity, 4), dp(activity, 4), dp(activity, 8));
                // For shown = 3, the second row gets index 2 as a card and index 3 as an empty
                // View.
                if (index < shown) {
                    PaymentImage image = images.get(index);
                    LinearLayout card = imageCard(activity, channelName, amountText, orderNo, image);
                    rowLayout.addView(card, params);
                } else {
                    // The blank view fills the unused slot, so a lone card keeps half the row's
                    // width instead of stretching across it.
                    View empty = new View(activity);
                    rowLayout.addView(empty, params);
                }
            }
        }

        // Wrapping the content in a ScrollView keeps the intro, tip and grid reachable on short
        // screens.
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setVerticalScrollBarEnabled(true);
        scrollView.addView(root);

        new AlertDialog.Builder(activity)
                .setTitle(channelName + "付款图片")
                .setView(scrollView)
                .setNegativeButton("关闭", null)
                .show();
    }

    /**
     * Has no finishing check of its own; its one caller in fetchAndShow checks isFinishing first.
     */
    private static void showLoadFailed(Activity activity, String channelName,
                                       String amountText, String orderNo) {
        new AlertDialog.Builder(activity)
                .setTitle(channelName + "付款图片")
                .setMessage("付款图片加载失败，请检查网络后重试。" + amountLine(amountText) + orderLine(orderNo))
                .setPositiveButton("知道了", null)
                .show();
    }

    /**
     * Builds one tappable card: a cropped thumbnail, a one-line title and an optional one-line
     * description.
     */
    private static LinearLayout imageCard(Activity activity, String channelName,
                                          String amountText, String orderNo,
                                          PaymentImage item) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(activity, 8), dp(activity, 8), dp(activity, 8), dp(activity, 10));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        // Stroke width and corner radius go through dp, so the card border looks the same across
        // screen densities.
        background.setStroke(dp(activity, 1), activity.getResources().getColor(R.color.divider));
        background.setCornerRadius(dp(activity, 10));
        card.setBackground(background);

        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        card.addView(imageView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(activity, 88)));
        // Glide loads the URL asynchronously and shows the placeholder until the image arrives.
        Glide.with(activity)
                .load(item.getImageUrl())
                .placeholder(R.drawable.ic_placeholder_product)
                .into(imageView);

        TextView title = new TextView(activity);
        // A null or whitespace-only title falls back to the channel name.
        title.setText(item.getTitle() == null || item.getTitle().trim().isEmpty()
                ? channelName : item.getTitle());
        title.setTextSize(14);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(activity.getResources().getColor(R.color.text_primary));
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(activity, 8), 0, 0);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(title);

        // The description row is added only when the text has non-blank content, so cards without
        // one are shorter.
        if (item.getDescription() != null && !item.getDescription().trim().isEmpty()) {
            TextView desc = new TextView(activity);
            desc.setText(item.getDescription());
            desc.setTextSize(12);
            desc.setTextColor(activity.getResources().getColor(R.color.text_secondary));
            desc.setGravity(Gravity.CENTER);
            desc.setSingleLine(true);
            desc.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(desc);
        }

        // The listener captures this card's item, so each tap opens the image that was bound to
        // that card.
        card.setOnClickListener(v -> showSelected(activity, channelName, amountText, orderNo, item));
        return card;
    }

    /**
     * Opens a second dialog on top of the grid with the chosen image at a fixed 420 dp height,
     * scaled to fit without cropping.
     */
    private static void showSelected(Activity activity, String channelName, String amountText,
                                     String orderNo, PaymentImage item) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(activity, 16), dp(activity, 8), dp(activity, 16), 0);

        ImageView imageView = new ImageView(activity);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(imageView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(activity, 420)));
        Glide.with(activity)
                .load(item.getImageUrl())
                .placeholder(R.drawable.ic_placeholder_product)
                .into(imageView);

        TextView note = new TextView(activity);
        note.setText("请按图完成转账，付款完成后等待后台人工审核。"
                + amountLine(amountText) + orderLine(orderNo));
        note.setTextColor(activity.getResources().getColor(R.color.text_secondary));
        note.setTextSize(14);
        note.setLineSpacing(dp(activity, 2), 1.0f);
        note.setPadding(0, dp(activity, 10), 0, 0);
        root.addView(note);

        new AlertDialog.Builder(activity)
                .setTitle(item.getTitle() != null ? item.getTitle() : channelName)
                .setView(root)
                .setPositiveButton("我知道了", null)
                .show();
    }

    /**
     * Returns an empty string for null or blank input, so callers can append the result
     * unconditionally; otherwise the text starts with a newline.
     */
    private static String amountLine(String amountText) {
        return amountText != null && !amountText.trim().isEmpty()
                ? "\n金额：" + amountText
                : "";
    }

    /**
     * Same rule as amountLine: a null or blank order number adds nothing.
     */
    private static String orderLine(String orderNo) {
        return orderNo != null && !orderNo.trim().isEmpty()
                ? "\n订单号：" + orderNo
                : "";
    }

    private static int dp(Activity activity, int value) {
        // Converts dp to pixels with round-half-up: at density 2.625, 16 dp is 42.0 + 0.5, which
        // truncates to 42 px, and 1 dp is 2.625 + 0.5, which truncates to 3 px.
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }
}
