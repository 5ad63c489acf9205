/*
 * Drives a wallet screen inside a given root view. bind() looks up the views, wires listeners for
 * the recharge methods, the fixed amounts, refresh, exchange and VIP plans, then marks the default
 * method. loadWallet() fetches the wallet on a background thread and hands the result to
 * renderWallet through mainHandler. A recharge click posts the amount and the selected method's
 * channel, shows either payment images or a dialog that opens the returned payment URL, then
 * reloads the wallet. VIP purchases go through runWalletAction, which stores any returned user
 * before reloading; every background thread posts its UI work back to the main looper.
 */
package com.zenmerix.theater.ui.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zenmerix.theater.R;
import com.zenmerix.theater.data.api.ApiClient;
import com.zenmerix.theater.data.api.PaymentApi;
import com.zenmerix.theater.data.api.WalletApi;
import com.zenmerix.theater.data.model.User;
import com.zenmerix.theater.ui.shop.PaymentImageDialog;
import com.zenmerix.theater.util.TokenManager;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Response;

class WalletScreenController {
    /**
     * Toast text shown when the mee_wallet method view is tapped; that tap returns before
     * selectRechargeMethod, so a click never makes mee_wallet the selected method.
     */
    private static final String MEE_WALLET_UNAVAILABLE = "MEE \u5e01\u94b1\u5305\u529f\u80fd\u6b63\u5728\u5f00\u53d1\u4e2d";

    /**
     * Array order matters: selectedMethod defaults to index 2, the alipay entry. Each entry ties a
     * layout view id to the channel string sent with a recharge, and methodForChannel and
     * isImagePaymentChannel match on these same channel strings.
     */
    private static final RechargeMethod[] RECHARGE_METHODS = new RechargeMethod[]{
            new RechargeMethod(
                    R.id.method_mee_wallet,
                    "mee_wallet",
                    "MEE \u5e01\u94b1\u5305",
                    "\u63a8\u8350\u65b9\u5f0f\uff0c\u652f\u6301\u5fae\u4fe1\u3001\u652f\u4ed8\u5b9d\u3001\u624b\u673a\u94f6\u884c\u3001\u7f51\u94f6\u548c USDT \u7b49\u591a\u79cd\u901a\u9053\uff0c\u8ba2\u5355\u521b\u5efa\u540e\u6309\u9875\u9762\u63d0\u793a\u5b8c\u6210\u652f\u4ed8\u3002",
                    "1. \u9009\u62e9\u5145\u503c\u91d1\u989d\u5e76\u521b\u5efa\u8ba2\u5355\u3002\n2. \u8fdb\u5165 MEE \u5e01\u94b1\u5305\u901a\u9053\u5b8c\u6210\u652f\u4ed8\u3002\n3. \u652f\u4ed8\u786e\u8ba4\u540e MEE \u5e01\u4f59\u989d\u81ea\u52a8\u66f4\u65b0\u3002"
            ),
            new RechargeMethod(
                    R.id.method_manual,
                    "manual",
                    "\u4eba\u5de5\u5145\u503c",
                    "\u9002\u5408\u5927\u989d\u6216\u5f02\u5e38\u8ba2\u5355\uff0c\u63d0\u4ea4\u8ba2\u5355\u540e\u4fdd\u7559\u8ba2\u5355\u53f7\uff0c\u6309\u4eba\u5de5\u5ba2\u670d\u6307\u5f15\u5b8c\u6210\u8f6c\u8d26\u786e\u8ba4\u3002",
                    "1. \u9009\u62e9\u5145\u503c\u91d1\u989d\u5e76\u521b\u5efa\u4eba\u5de5\u5145\u503c\u8ba2\u5355\u3002\n2. \u590d\u5236\u8ba2\u5355\u53f7\u8054\u7cfb\u5e73\u53f0\u5ba2\u670d\u3002\n3. \u5ba2\u670d\u6838\u9a8c\u5230\u8d26\u540e\u4e3a\u60a8\u786e\u8ba4\u5165\u8d26\u3002"
            ),
            new RechargeMethod(
                    R.id.method_alipay,
                    "alipay",
                    "\u652f\u4ed8\u5b9d",
                    "\u4f7f\u7528\u652f\u4ed8\u5b9d\u901a\u9053\u521b\u5efa\u5f85\u652f\u4ed8\u8ba2\u5355\uff0c\u786e\u8ba4\u4ed8\u6b3e\u524d\u4e0d\u4f1a\u589e\u52a0 MEE \u5e01\u4f59\u989d\u3002",
                    "1. \u9009\u62e9\u5145\u503c\u91d1\u989d\u3002\n2. \u6253\u5f00\u652f\u4ed8\u5b9d\u652f\u4ed8\u901a\u9053\u3002\n3. \u652f\u4ed8\u6210\u529f\u540e\u7b49\u5f85\u7cfb\u7edf\u56de\u8c03\u786e\u8ba4\u3002"
            ),
            new RechargeMethod(
                    R.id.method_wechat,
                    "wechat",
                    "\u5fae\u4fe1",
                    "\u4f7f\u7528\u5fae\u4fe1\u901a\u9053\u521b\u5efa\u5f85\u652f\u4ed8\u8ba2\u5355\uff0c\u9002\u5408\u5fae\u4fe1\u4f59\u989d\u6216\u94f6\u884c\u5361\u652f\u4ed8\u3002",
                    "1. \u9009\u62e9\u5145\u503c\u91d1\u989d\u3002\n2. \u6253\u5f00\u5fae\u4fe1\u652f\u4ed8\u901a\u9053\u3002\n3. \u652f\u4ed8\u6210\u529f\u540e\u7b49\u5f85\u7cfb\u7edf\u56de\u8c03\u786e\u8ba4\u3002"
            ),
            new RechargeMethod(
                    R.id.method_usdt,
                    "usdt",
                    "USDT \u5145\u503c",
                    "\u9002\u5408\u6570\u5b57\u8d27\u5e01\u5145\u503c\u3002\u8bf7\u52a1\u5fc5\u6838\u5bf9\u8ba2\u5355\u53f7\u3001\u91d1\u989d\u548c\u94fe\u7c7b\u578b\uff0c\u4ed8\u6b3e\u5b8c\u6210\u540e\u7b49\u5f85\u5230\u8d26\u786e\u8ba4\u3002",
                    "1. \u9009\u62e9\u5145\u503c\u91d1\u989d\u5e76\u521b\u5efa USDT \u5145\u503c\u8ba2\u5355\u3002\n2. \u6309\u901a\u9053\u9875\u9762\u5c55\u793a\u7684\u94b1\u5305\u5730\u5740\u8f6c\u8d26\u3002\n3. \u4fdd\u7559\u4ea4\u6613\u54c8\u5e0c\uff0c\u7b49\u5f85\u5e73\u53f0\u786e\u8ba4\u5165\u8d26\u3002"
            )
    };

    private final Activity activity;
    private final View root;
    private final boolean standalone;
    /**
     * Bound to the main looper so background threads can post view updates and toasts back to the
     * UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Serializes a returned user for TokenManager and parses error bodies in parseError.
     */
    private final Gson gson = new Gson();
    /**
     * View fields are filled in bind(); any of them is null when the layout lacks that id, so
     * every use checks for null first.
     */
    private TextView balanceText;
    private TextView meeBalanceLineText;
    private TextView vipStatusText;
    private TextView selectedMethodText;
    private TextView selectedMethodDescText;
    private TextView rechargeAnnouncementText;
    private LinearLayout recordsLayout;
    /**
     * Set in recharge before its thread starts and cleared on the main thread on success, failure
     * and exception alike; while true, further recharge taps return at once. VIP actions do not
     * use it.
     */
    private boolean rechargeInProgress = false;
    /**
     * Replaced by selectRechargeMethod; recharge reads its channel on the background thread, and
     * methodForChannel falls back to it.
     */
    private RechargeMethod selectedMethod = RECHARGE_METHODS[2];

    /**
     * Only stores its arguments; bind() must run before the view fields hold anything, otherwise
     * renderWallet and renderRecords find nulls and change nothing.
     */
    WalletScreenController(Activity activity, View root, boolean standalone) {
        this.activity = activity;
        this.root = root;
        this.standalone = standalone;
    }

    /**
     * The view fields are assigned before setupRechargeAnnouncement and selectRechargeMethod run,
     * because both write to those fields.
     */
    void bind() {
        View headerBar = root.findViewById(R.id.layout_recharge_header_bar);
        View backButton = root.findViewById(R.id.btn_back);
        // Standalone mode shows the back button and finishes the activity on tap; embedded mode
        // hides the whole header bar instead.
        if (standalone) {
            if (backButton != null) {
                backButton.setVisibility(View.VISIBLE);
                backButton.setOnClickListener(v -> activity.finish());
            }
        } else if (headerBar != null) {
            headerBar.setVisibility(View.GONE);
        }
        balanceText = root.findViewById(R.id.text_balance);
        meeBalanceLineText = root.findViewById(R.id.text_mee_balance_line);
        vipStatusText = root.findViewById(R.id.text_vip_status);
        selectedMethodText = root.findViewById(R.id.text_selected_method);
        selectedMethodDescText = root.findViewById(R.id.text_selected_method_desc);
        rechargeAnnouncementText = root.findViewById(R.id.text_recharge_announcement);
        recordsLayout = root.findViewById(R.id.layout_records);
        setupRechargeAnnouncement();
        bindRechargeMethods();
        bindRechargeOption(R.id.btn_recharge_10, 10);
        bindRechargeOption(R.id.btn_recharge_30, 30);
        bindRechargeOption(R.id.btn_recharge_50, 50);
        bindRechargeOption(R.id.btn_recharge_100, 100);
        bindRechargeOption(R.id.btn_recharge_200, 200);
        bindRechargeOption(R.id.btn_recharge_300, 300);
        bindRechargeOption(R.id.btn_recharge_500, 500);
        bindRechargeOption(R.id.btn_recharge_1000, 1000);
        bindRechargeOption(R.id.btn_recharge_2000, 2000);
        // The buy button reuses the recharge path with the same amount as btn_recharge_10.
        bindRechargeOption(R.id.btn_buy_mee, 10);
        View refresh = root.findViewById(R.id.btn_refresh_wallet);
        if (refresh != null) {
            refresh.setOnClickListener(v -> loadWallet());
        }
        View exchange = root.findViewById(R.id.btn_exchange_diamond);
        if (exchange != null) {
            // Only shows a toast; no request is sent.
            exchange.setOnClickListener(v -> Toast.makeText(activity, "\u94bb\u77f3\u5151\u6362\u529f\u80fd\u5373\u5c06\u5f00\u653e", Toast.LENGTH_SHORT).show());
        }
        bindVipButton(R.id.btn_vip_month, "month");
        bindVipButton(R.id.btn_vip_quarter, "quarter");
        bindVipButton(R.id.btn_vip_year, "year");
        // Highlights the default method and fills the method labels without a toast.
        selectRechargeMethod(selectedMethod, false);
    }

    /**
     * Each call starts a new thread and makes a blocking Retrofit call. A successful response with
     * a body is rendered; a non-success or empty body and a thrown exception each show their own
     * toast. Overlapping calls render in the order they finish.
     */
    void loadWallet() {
        new Thread(() -> {
            try {
                Response<WalletApi.WalletResponse> response = ApiClient.getWalletApi().getWallet().execute();
                if (response.isSuccessful() && response.body() != null) {
                    mainHandler.post(() -> renderWallet(response.body()));
                } else {
                    mainHandler.post(() -> Toast.makeText(activity, "MEE \u5e01\u52a0\u8f7d\u5931\u8d25", Toast.LENGTH_SHORT).show());
                }
            } catch (Exception e) {
                mainHandler.post(() -> Toast.makeText(activity, "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /**
     * The amount is captured per button; ids missing from the layout are skipped silently.
     */
    private void bindRechargeOption(int id, double amount) {
        View option = root.findViewById(id);
        if (option != null) {
            option.setOnClickListener(v -> recharge(amount));
        }
    }

    /**
     * Tap handling branches by channel: mee_wallet only toasts; alipay and wechat become selected
     * and immediately fetch payment images; every other method becomes selected and shows its info
     * dialog.
     */
    private void bindRechargeMethods() {
        for (RechargeMethod method : RECHARGE_METHODS) {
            View view = root.findViewById(method.viewId);
            if (view != null) {
                view.setOnClickListener(v -> {
                    if ("mee_wallet".equals(method.channel)) {
                        Toast.makeText(activity, MEE_WALLET_UNAVAILABLE, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    selectRechargeMethod(method, true);
                    if (isImagePaymentChannel(method.channel)) {
                        // No order exists yet, so the amount and order number passed are empty
                        // strings.
                        PaymentImageDialog.fetchAndShow(activity, method.channel, method.name, "", "");
                        return;
                    }
                    showRechargeMethodDialog(method);
                });
            }
        }
    }

    /**
     * A TextView only runs its marquee while selected, so this starts the announcement scrolling
     * when the layout sets marquee ellipsizing.
     */
    private void setupRechargeAnnouncement() {
        if (rechargeAnnouncementText != null) {
            rechargeAnnouncementText.setSelected(true);
        }
    }

    /**
     * Updates the two method labels and then redraws the background of every method view, so
     * exactly the chosen one carries the selected drawable.
     */
    private void selectRechargeMethod(RechargeMethod method, boolean showToast) {
        selectedMethod = method;
        if (selectedMethodText != null) {
            selectedMethodText.setText("\u5f53\u524d\u65b9\u5f0f\uff1a" + method.name);
        }
        if (selectedMethodDescText != null) {
            selectedMethodDescText.setText(method.summary);
        }
        for (RechargeMethod item : RECHARGE_METHODS) {
            View view = root.findViewById(item.viewId);
            if (view != null) {
                // Identity comparison works because each method is a single instance held in
                // RECHARGE_METHODS.
                view.setBackgroundResource(item == method ? R.drawable.bg_recharge_method_selected : android.R.color.transparent);
            }
        }
        if (showToast) {
            Toast.makeText(activity, "\u5df2\u9009\u62e9 " + method.name, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The positive button has no listener and only dismisses; the user then taps an amount button
     * to recharge.
     */
    private void showRechargeMethodDialog(RechargeMethod method) {
        new AlertDialog.Builder(activity)
                .setTitle(method.name)
                .setMessage(method.summary + "\n\n" + method.steps)
                .setPositiveButton("\u9009\u62e9\u91d1\u989d", null)
                .show();
    }

    private void bindVipButton(int id, String plan) {
        View button = root.findViewById(id);
        if (button != null) {
            button.setOnClickListener(v -> buyVip(plan));
        }
    }

    /**
     * Runs on the main thread. On success it shows the payment step and reloads the wallet so the
     * new pending order is listed; on failure the message comes from the parsed error body, or the
     * fallback text when none is readable.
     */
    private void recharge(double amount) {
        if (rechargeInProgress) {
            return;
        }
        rechargeInProgress = true;
        Toast.makeText(activity, "\u6b63\u5728\u521b\u5efa\u5145\u503c\u8ba2\u5355...", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                Map<String, Object> body = new HashMap<>();
                body.put("amount", amount);
                // selectedMethod is read when the thread runs, not when the amount was tapped.
                body.put("channel", selectedMethod.channel);
                Response<WalletApi.WalletResponse> response = ApiClient.getWalletApi().recharge(body).execute();
                mainHandler.post(() -> {
                    // Cleared first, on the main thread, so the next recharge tap is accepted
                    // again.
                    rechargeInProgress = false;
                    WalletApi.WalletResponse data = response.body();
                    if (response.isSuccessful() && data != null) {
                        showRechargeChannelDialog(data);
                        loadWallet();
                    } else {
                        WalletApi.WalletResponse error = parseError(response);
                        Toast.makeText(activity, responseMessage(error, "\u521b\u5efa\u5145\u503c\u8ba2\u5355\u5931\u8d25"), Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                // The exception path must clear the flag too; otherwise it would stay true and
                // every later recharge tap would return at once.
                mainHandler.post(() -> {
                    rechargeInProgress = false;
                    Toast.makeText(activity, "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    /**
     * The plan string comes from bindVipButton: "month", "quarter" or "year".
     */
    private void buyVip(String plan) {
        runWalletAction("\u6b63\u5728\u5f00\u901a VIP...", () -> {
            Map<String, Object> body = new HashMap<>();
            body.put("plan", plan);
            return ApiClient.getWalletApi().buyVip(body).execute();
        });
    }

    /**
     * Shared runner for wallet requests that may return an updated user. It has no in-progress
     * flag, so each tap starts its own request. Success stores the user, shows a VIP dialog or a
     * message toast, and reloads the wallet; failure shows the parsed error or the fallback.
     */
    private void runWalletAction(String loadingText, WalletCall call) {
        Toast.makeText(activity, loadingText, Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                Response<WalletApi.WalletResponse> response = call.execute();
                mainHandler.post(() -> {
                    WalletApi.WalletResponse body = response.body();
                    if (response.isSuccessful() && body != null) {
                        // A returned user replaces the stored user JSON. In standalone mode,
                        // RESULT_OK tells the caller that the user changed.
                        if (body.getUser() != null) {
                            new TokenManager(activity).saveUserJson(gson.toJson(body.getUser()));
                            if (standalone) {
                                activity.setResult(Activity.RESULT_OK);
                            }
                        }
                        // The success dialog appears only when the returned user is VIP; otherwise
                        // the server message is toasted, or a fixed text when the message is null.
                        if (body.getUser() != null && body.getUser().isVip()) {
                            showVipSuccessDialog(body);
                        } else {
                            Toast.makeText(activity, body.getMessage() != null ? body.getMessage() : "\u64cd\u4f5c\u6210\u529f", Toast.LENGTH_SHORT).show();
                        }
                        // Reloaded after every success so the balance and records reflect the
                        // change.
                        loadWallet();
                    } else {
                        WalletApi.WalletResponse error = parseError(response);
                        Toast.makeText(activity, responseMessage(error, "\u64cd\u4f5c\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5 MEE \u5e01\u4f59\u989d\u6216\u7a0d\u540e\u91cd\u8bd5"), Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                // On an exception nothing is stored and the wallet is not reloaded.
                mainHandler.post(() -> Toast.makeText(activity, "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /**
     * The balance goes to both balance views with two decimals. A VIP shows its level name, or
     * "VIP" when that is null, plus the expiry; a non-VIP gets a fixed line.
     */
    private void renderWallet(WalletApi.WalletResponse data) {
        String balance = formatMeeValue(data.getWalletBalance());
        if (balanceText != null) {
            balanceText.setText(balance);
        }
        if (meeBalanceLineText != null) {
            meeBalanceLineText.setText("MEE \u5e01\u4f59\u989d: " + balance);
        }
        if (vipStatusText != null) {
            if (data.isVip()) {
                String expires = data.getVipExpiresAt();
                // Keeps only the first 10 characters of a longer timestamp; shorter strings stay
                // as they are, and a null expiry shows as empty.
                if (expires != null && expires.length() >= 10) {
                    expires = expires.substring(0, 10);
                }
                vipStatusText.setText((data.getMemberLevelName() != null ? data.getMemberLevelName() : "VIP") + " \u5230\u671f " + (expires != null ? expires : ""));
            } else {
                vipStatusText.setText("\u94bb\u77f3 0  \u00b7  \u5f53\u524d\u975e VIP");
            }
        }
        renderRecords(data.getRecords(), data.getPendingRecharges());
    }

    /**
     * Rebuilds the list from scratch: one placeholder line when both lists are null or empty,
     * otherwise all pending orders first in the secondary color, then the wallet records.
     */
    private void renderRecords(List<WalletApi.WalletRecord> records, List<WalletApi.RechargeOrder> pendingRecharges) {
        if (recordsLayout == null) {
            return;
        }
        recordsLayout.removeAllViews();
        boolean hasPending = pendingRecharges != null && !pendingRecharges.isEmpty();
        boolean hasRecords = records != null && !records.isEmpty();
        if (!hasPending && !hasRecords) {
            recordsLayout.addView(recordText("\u6682\u65e0 MEE \u5e01\u8bb0\u5f55", false));
            return;
        }
        if (hasPending) {
            for (WalletApi.RechargeOrder order : pendingRecharges) {
                String orderNo = order.getOrderNo() != null ? order.getOrderNo() : "";
                recordsLayout.addView(recordText("\u5f85\u652f\u4ed8\u5145\u503c\u8ba2\u5355 " + formatMee(order.getAmount()) + "\n\u8ba2\u5355\u53f7 " + orderNo + "  \u652f\u4ed8\u5b8c\u6210\u540e MEE \u5e01\u4f59\u989d\u624d\u4f1a\u66f4\u65b0", false));
            }
        }
        // Reached with pending orders but no records; nothing more to add.
        if (!hasRecords) {
            return;
        }
        for (WalletApi.WalletRecord record : records) {
            // Zero counts as positive: 0 shows as "+0.00 ..." in the primary color, while a
            // negative amount already carries its minus sign from formatting, e.g. -5 gives
            // "-5.00".
            String sign = record.getAmount() >= 0 ? "+" : "";
            recordsLayout.addView(recordText(
                    (record.getDescription() != null ? record.getDescription() : "MEE \u5e01\u53d8\u52a8")
                            + "\n" + sign + formatMee(record.getAmount()) + "  MEE \u5e01\u4f59\u989d " + formatMee(record.getBalanceAfter()),
                    record.getAmount() >= 0
            ));
        }
    }

    /**
     * Builds one 14sp line with 4dp horizontal and 8dp vertical padding, converted to pixels by
     * dp().
     */
    private TextView recordText(String text, boolean positive) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(14);
        view.setTextColor(activity.getResources().getColor(positive ? R.color.primary : R.color.text_secondary));
        view.setPadding(dp(4), dp(8), dp(4), dp(8));
        return view;
    }

    /**
     * Locale.US keeps a dot as the decimal separator whatever the device locale; e.g. 10 formats
     * as "10.00" followed by the unit text.
     */
    private String formatMee(double value) {
        return String.format(Locale.US, "%.2f MEE \u5e01", value);
    }

    /**
     * Number only, without the unit text, for the large balance view.
     */
    private String formatMeeValue(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Decides how to continue a newly created order. The order's channel picks the method, the
     * order's channel name beats the method name, and alipay or wechat always end in a payment
     * image dialog; any other channel gets a dialog whose positive button opens the payment URL.
     */
    private void showRechargeChannelDialog(WalletApi.WalletResponse data) {
        WalletApi.RechargeOrder order = data.getOrder();
        String paymentUrl = data.getPaymentUrl();
        // The top-level URL wins; the order's URL is used only when the top-level one is null or
        // blank. Without an order the top-level value is kept even if blank.
        if ((paymentUrl == null || paymentUrl.trim().isEmpty()) && order != null) {
            paymentUrl = order.getPaymentUrl();
        }
        String amountText = order != null ? formatMee(order.getAmount()) : "\u6240\u9009 MEE \u5e01";
        String orderNo = order != null && order.getOrderNo() != null ? order.getOrderNo() : "";
        // methodForChannel returns selectedMethod for a null or unknown channel, so method is
        // never null here.
        RechargeMethod method = order != null ? methodForChannel(order.getChannel()) : selectedMethod;
        String methodName = order != null && order.getChannelName() != null && !order.getChannelName().trim().isEmpty()
                ? order.getChannelName()
                : method.name;
        // paymentUrl is reassigned above, so the lambda needs this effectively final copy.
        String finalPaymentUrl = paymentUrl;
        // Alipay and WeChat show payment images instead of opening an external link
        if ("alipay".equals(method.channel) || "wechat".equals(method.channel)) {
            PaymentApi.PaymentChannelResponse paymentChannel = data.getPaymentChannel();
            // Images already in the response are shown directly; otherwise they are fetched by
            // channel with the order's amount text and number.
            if (paymentChannel != null && paymentChannel.getImages() != null && !paymentChannel.getImages().isEmpty()) {
                String channelTitle = paymentChannel.getChannelName() != null && !paymentChannel.getChannelName().trim().isEmpty()
                        ? paymentChannel.getChannelName()
                        : methodName;
                PaymentImageDialog.show(activity, channelTitle, amountText, orderNo, paymentChannel.getImages());
            } else {
                PaymentImageDialog.fetchAndShow(activity, method.channel, methodName, amountText, orderNo);
            }
            return;
        }
        // The order number line is added only when a number exists; the negative button just
        // dismisses.
        new AlertDialog.Builder(activity)
                .setTitle("\u524d\u5f80\u5145\u503c\u901a\u9053")
                .setMessage("\u5df2\u521b\u5efa " + amountText + " \u5145\u503c\u8ba2\u5355\u3002"
                        + "\n\u5145\u503c\u65b9\u5f0f\uff1a" + methodName
                        + "\n\nMEE \u5e01\u4e0d\u4f1a\u7acb\u5373\u5165\u8d26\uff0c\u8bf7\u5728\u5145\u503c\u901a\u9053\u5b8c\u6210\u652f\u4ed8\uff1b\u652f\u4ed8\u786e\u8ba4\u540e MEE \u5e01\u4f59\u989d\u624d\u4f1a\u66f4\u65b0\u3002"
                        + (orderNo.isEmpty() ? "" : "\n\n\u8ba2\u5355\u53f7\uff1a" + orderNo))
                .setPositiveButton("\u53bb\u652f\u4ed8", (dialog, which) -> openRechargeChannel(finalPaymentUrl))
                .setNegativeButton("\u7a0d\u540e", null)
                .show();
    }

    /**
     * The level name comes from the user when one is returned, otherwise from the response; a
     * null, blank or the one literal checked here becomes "VIP". The expiry prefers the response,
     * then the user's VIP expiry, then the member expiry, cut to 10 characters.
     */
    private void showVipSuccessDialog(WalletApi.WalletResponse data) {
        User user = data.getUser();
        String levelName = user != null ? user.getMemberLevelName() : data.getMemberLevelName();
        if (levelName == null || levelName.trim().isEmpty() || "\u975e\u4f1a\u5458".equals(levelName)) {
            levelName = "VIP";
        }
        String expires = data.getVipExpiresAt();
        if ((expires == null || expires.trim().isEmpty()) && user != null) {
            expires = user.getVipExpiresAt() != null ? user.getVipExpiresAt() : user.getMemberExpiresAt();
        }
        if (expires != null && expires.length() >= 10) {
            expires = expires.substring(0, 10);
        }
        String message = "\u606d\u559c\uff0c" + levelName + "\u4f1a\u5458\u5df2\u5f00\u901a\u3002"
                + ((expires == null || expires.isEmpty()) ? "" : "\n\u6709\u6548\u671f\u81f3\uff1a" + expires)
                + "\n\n\u4e2a\u4eba\u8d44\u6599\u9875\u4f1a\u663e\u793a VIP \u6807\u5fd7\u3002";
        new AlertDialog.Builder(activity)
                .setTitle("VIP \u5f00\u901a\u6210\u529f")
                .setMessage(message)
                .setPositiveButton("\u77e5\u9053\u4e86", null)
                .show();
    }

    /**
     * A null or blank URL only toasts. ACTION_VIEW hands the URL to whatever activity handles it;
     * startActivity throws when none does, and the catch turns that into a toast.
     */
    private void openRechargeChannel(String paymentUrl) {
        if (paymentUrl == null || paymentUrl.trim().isEmpty()) {
            Toast.makeText(activity, "\u5145\u503c\u901a\u9053\u6682\u672a\u914d\u7f6e\uff0c\u8bf7\u8054\u7cfb\u5e73\u53f0\u5ba2\u670d", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(paymentUrl));
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, "\u65e0\u6cd5\u6253\u5f00\u5145\u503c\u901a\u9053\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the error body as a string and parses it as a WalletResponse; returns null when there
     * is no body or when reading or parsing fails. The body can be read once, so this is called
     * once per response.
     */
    private WalletApi.WalletResponse parseError(Response<WalletApi.WalletResponse> response) {
        try {
            return response.errorBody() == null ? null : gson.fromJson(response.errorBody().string(), WalletApi.WalletResponse.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the error text, then the message, then the fallback; null or blank values count as
     * absent.
     */
    private String responseMessage(WalletApi.WalletResponse response, String fallback) {
        if (response == null) return fallback;
        if (response.getError() != null && !response.getError().trim().isEmpty()) return response.getError();
        if (response.getMessage() != null && !response.getMessage().trim().isEmpty()) return response.getMessage();
        return fallback;
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel: 4dp at density 2.625 is 10.5,
     * plus 0.5 gives 11.
     */
    private int dp(int value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Exact, case-sensitive match on the channel string; a null or unknown channel yields
     * selectedMethod.
     */
    private RechargeMethod methodForChannel(String channel) {
        if (channel == null) return selectedMethod;
        for (RechargeMethod method : RECHARGE_METHODS) {
            if (method.channel.equals(channel)) {
                return method;
            }
        }
        return selectedMethod;
    }

    /**
     * Same two channels that showRechargeChannelDialog sends to the image dialogs.
     */
    private boolean isImagePaymentChannel(String channel) {
        return "alipay".equals(channel) || "wechat".equals(channel);
    }

    /**
     * Lets runWalletAction run any blocking wallet request; declaring Exception lets network and
     * parse errors reach its catch.
     */
    private interface WalletCall {
        Response<WalletApi.WalletResponse> execute() throws Exception;
    }

    /**
     * Immutable description of a method: viewId is both the click target and the view that gets
     * highlighted, channel is sent to the server, name labels the method, and summary plus steps
     * fill its info dialog.
     */
    private static class RechargeMethod {
        final int viewId;
        final String channel;
        final String name;
        final String summary;
        final String steps;

        RechargeMethod(int viewId, String channel, String name, String summary, String steps) {
            this.viewId = viewId;
            this.channel = channel;
            this.name = name;
            this.summary = summary;
            this.steps = steps;
        }
    }
}
