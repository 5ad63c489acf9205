/*
 * Shows logistics progress for one order whose id arrives in the Intent; a missing or non-positive
 * id closes the screen at once. loadLogistics fetches on a single background thread and posts back
 * through mainHandler. There, render fills in the header fields and the refresh button and
 * replaces the events list that LogisticsAdapter shares. The refresh button re-runs the same load,
 * and onDestroy stops the executor and drops pending posts.
 */
package com.zenmerix.theater.ui.profile;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.TooltipCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.zenmerix.theater.R;
import com.zenmerix.theater.data.api.ApiClient;
import com.zenmerix.theater.data.model.ApiResponse;
import com.zenmerix.theater.data.model.LogisticsEvent;
import com.zenmerix.theater.data.model.LogisticsInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Response;

public class OrderTrackingActivity extends AppCompatActivity {

    /**
     * The same key OrderListActivity uses when it opens this screen with an order id.
     */
    public static final String EXTRA_ORDER_ID = "order_id";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    private final List<LogisticsEvent> events = new ArrayList<>();
    private LogisticsAdapter adapter;
    /**
     * 0 means the Intent carried no id; onCreate treats any value of zero or below as invalid.
     */
    private int orderId;

    private TextView statusText;
    private TextView summaryText;
    private TextView companyText;
    private TextView trackingText;
    private TextView updatedText;
    private TextView emptyText;
    private ImageButton copyButton;
    private MaterialButton refreshButton;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_tracking);

        orderId = getIntent().getIntExtra(EXTRA_ORDER_ID, 0);
        View backButton = findViewById(R.id.btn_back);
        statusText = findViewById(R.id.text_logistics_status);
        summaryText = findViewById(R.id.text_logistics_summary);
        companyText = findViewById(R.id.text_shipping_company);
        trackingText = findViewById(R.id.text_tracking_number);
        updatedText = findViewById(R.id.text_logistics_updated);
        emptyText = findViewById(R.id.text_logistics_empty);
        copyButton = findViewById(R.id.btn_copy_tracking);
        refreshButton = findViewById(R.id.btn_refresh_logistics);
        progressBar = findViewById(R.id.progress_logistics);
        RecyclerView recyclerView = findViewById(R.id.recycler_logistics_events);

        backButton.setOnClickListener(v -> finish());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        // With no item animator, the full remove-and-insert done in render redraws without
        // animation.
        recyclerView.setItemAnimator(null);
        adapter = new LogisticsAdapter(events);
        recyclerView.setAdapter(adapter);

        TooltipCompat.setTooltipText(copyButton, "复制运单号");
        copyButton.setOnClickListener(v -> copyTrackingNumber());
        refreshButton.setOnClickListener(v -> loadLogistics());

        // Checked after the views and listeners are set up; an invalid id shows a toast, finishes,
        // and never starts a load.
        if (orderId <= 0) {
            Toast.makeText(this, "订单信息无效", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        loadLogistics();
    }

    private void loadLogistics() {
        // Shows the progress bar and disables refresh until the result is posted back, so repeated
        // taps cannot queue extra loads.
        setLoading(true);
        ioExecutor.execute(() -> {
            try {
                Response<ApiResponse.LogisticsResponse> response =
                        ApiClient.getOrderApi().getLogistics(orderId).execute();
                mainHandler.post(() -> {
                    // setLoading(false) runs before render, so the enabled state that render sets
                    // from isRefreshAllowed is the one that stays.
                    setLoading(false);
                    if (isFinishing() || isDestroyed()) return;
                    // A successful response still counts as a failure when the body or its
                    // logistics object is missing.
                    if (response.isSuccessful()
                            && response.body() != null
                            && response.body().getLogistics() != null) {
                        render(response.body().getLogistics());
                    } else {
                        showLoadError("物流信息加载失败");
                    }
                });
            } catch (IOException e) {
                mainHandler.post(() -> {
                    setLoading(false);
                    if (!isFinishing() && !isDestroyed()) {
                        showLoadError("网络连接失败，请稍后重试");
                    }
                });
            }
        });
    }

    /**
     * Event 0 is treated as the latest: its non-empty text overrides the info message as the
     * summary, and a fixed placeholder covers the case where both are empty.
     */
    private void render(LogisticsInfo info) {
        statusText.setText(emptyOr(info.getOrderStatusText(), "订单进度"));
        List<LogisticsEvent> newEvents = info.getEvents();
        String summary = info.getMessage();
        if (!newEvents.isEmpty() && !TextUtils.isEmpty(newEvents.get(0).getContext())) {
            summary = newEvents.get(0).getContext();
        }
        summaryText.setText(emptyOr(summary, "物流信息正在准备中"));

        // A non-empty tracking number decides the carrier text, the number text and whether the
        // copy button is visible; INVISIBLE keeps its layout space.
        boolean hasTracking = !TextUtils.isEmpty(info.getTrackingNumber());
        companyText.setText(hasTracking
                ? emptyOr(info.getShippingCompanyName(), "快递运输")
                : "等待商家发货");
        trackingText.setText(hasTracking ? info.getTrackingNumber() : "暂无运单号");
        copyButton.setVisibility(hasTracking ? View.VISIBLE : View.INVISIBLE);
        updatedText.setText(TextUtils.isEmpty(info.getUpdatedAt())
                ? "订单进度由商家同步"
                : "更新于 " + formatTime(info.getUpdatedAt()));

        // Refresh is offered only when the provider equals one specific value; for any other
        // provider the button is hidden.
        boolean remoteProvider = "kuaidi100".equals(info.getProvider());
        refreshButton.setVisibility(remoteProvider ? View.VISIBLE : View.GONE);
        refreshButton.setEnabled(info.isRefreshAllowed());
        refreshButton.setText(info.isRefreshAllowed() ? "刷新物流" : "已是最新");

        // Removal and insertion are notified as two ranges; for example, replacing 3 events with 5
        // sends remove(0, 3) and then insert(0, 5).
        int previousCount = events.size();
        events.clear();
        if (previousCount > 0) adapter.notifyItemRangeRemoved(0, previousCount);
        events.addAll(newEvents);
        if (!events.isEmpty()) adapter.notifyItemRangeInserted(0, events.size());
        // Resets the empty-state text, which showLoadError may have replaced with an error
        // message.
        emptyText.setText(R.string.no_logistics_events);
        emptyText.setVisibility(events.isEmpty() ? View.VISIBLE : View.GONE);

        // A provider error still shows the returned events, with a long toast saying that cached
        // records are displayed.
        if (!TextUtils.isEmpty(info.getProviderError())) {
            Toast.makeText(this, info.getProviderError() + "，已显示缓存记录", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the number back from the displayed text; the placeholder shown when there is no
     * tracking number is rejected, so it never reaches the clipboard.
     */
    private void copyTrackingNumber() {
        String number = trackingText.getText().toString().trim();
        if (number.isEmpty() || "暂无运单号".equals(number)) return;
        ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        manager.setPrimaryClip(ClipData.newPlainText("快递运单号", number));
        Toast.makeText(this, "运单号已复制", Toast.LENGTH_SHORT).show();
    }

    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        refreshButton.setEnabled(!loading);
    }

    /**
     * The error replaces the empty view only when no events are shown, so a failed refresh keeps
     * the earlier timeline visible.
     */
    private void showLoadError(String message) {
        if (events.isEmpty()) {
            emptyText.setText(message);
            emptyText.setVisibility(View.VISIBLE);
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private String emptyOr(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    /**
     * Replaces T with a space and keeps at most 16 characters, which for an ISO-style timestamp is
     * the date plus hours and minutes.
     */
    private String formatTime(String value) {
        if (TextUtils.isEmpty(value)) return "";
        String normalized = value.replace('T', ' ');
        return normalized.length() > 16 ? normalized.substring(0, 16) : normalized;
    }

    @Override
    protected void onDestroy() {
        // Interrupts the running fetch and drops queued ones; clearing the handler drops results
        // already posted.
        ioExecutor.shutdownNow();
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Binds one timeline row per event from the list shared with the activity, which render
     * refills in place.
     */
    private class LogisticsAdapter extends RecyclerView.Adapter<LogisticsAdapter.ViewHolder> {
        private final List<LogisticsEvent> items;

        LogisticsAdapter(List<LogisticsEvent> items) {
            this.items = items;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_logistics_event, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            LogisticsEvent item = items.get(position);
            // An event without text still shows a generic fallback, and an empty location hides
            // its view.
            holder.context.setText(emptyOr(item.getContext(), "物流状态已更新"));
            holder.time.setText(formatTime(item.getTime()));
            holder.location.setText(item.getLocation());
            holder.location.setVisibility(TextUtils.isEmpty(item.getLocation()) ? View.GONE : View.VISIBLE);
            // The connecting line is hidden on the last item so the timeline ends at the final
            // dot, and only position 0, the latest event, gets an activated dot.
            holder.line.setVisibility(position == items.size() - 1 ? View.INVISIBLE : View.VISIBLE);
            holder.dot.setActivated(position == 0);
        }

        @Override
        public int getItemCount() { return items.size(); }

        class ViewHolder extends RecyclerView.ViewHolder {
            final View line;
            final View dot;
            final TextView context;
            final TextView time;
            final TextView location;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                line = itemView.findViewById(R.id.view_timeline_line);
                dot = itemView.findViewById(R.id.view_timeline_dot);
                context = itemView.findViewById(R.id.text_event_context);
                time = itemView.findViewById(R.id.text_event_time);
                location = itemView.findViewById(R.id.text_event_location);
            }
        }
    }
}
