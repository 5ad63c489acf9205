/*
 * Lists orders from the order API in a RecyclerView and sends each row on to payment, logistics
 * tracking or deletion. Network calls run on a single background thread (ioExecutor) and post
 * their results back through mainHandler. As a result, the orders list and the adapter are only
 * changed on the main thread. loadOrders runs on every onResume, and a generation counter makes
 * sure only the newest load's result is applied. onDestroy bumps that counter, stops the executor
 * and drops pending posts. The adapter holds the same list instance as the activity, so the screen
 * updates by changing orders and then calling a notify method.
 */
package com.zenmerix.theater.ui.profile;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.zenmerix.theater.R;
import com.zenmerix.theater.data.api.ApiClient;
import com.zenmerix.theater.data.model.ApiResponse;
import com.zenmerix.theater.data.model.Order;
import com.zenmerix.theater.ui.shop.PaymentActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Response;

public class OrderListActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private OrderAdapter adapter;
    /**
     * Shared with OrderAdapter by reference: changing this list changes what the adapter shows, as
     * long as a notify call follows.
     */
    private final List<Order> orders = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();
    /**
     * A single thread, so loads and deletes run one after another in the order they were
     * submitted.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Incremented by each loadOrders call and by onDestroy; a posted result is applied only if the
     * value it captured still matches. Example: if loadOrders is called twice, the calls capture 1
     * and 2, and when the first result's post runs the counter is already 2, so that result is
     * dropped.
     */
    private int loadGeneration = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);

        ImageView backBtn = findViewById(R.id.btn_back);
        recyclerView = findViewById(R.id.recycler_orders);

        backBtn.setOnClickListener(v -> finish());

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new OrderAdapter(orders);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume always follows onCreate, so this one call covers the first load and also
        // reloads whenever the user returns, for example from payment or tracking.
        if (adapter != null) {
            loadOrders();
        }
    }

    /**
     * 加载订单列表
     */
    private void loadOrders() {
        // Captured on the main thread before the work is queued, so the check below can see
        // whether a newer load or onDestroy came after it.
        final int generation = ++loadGeneration;
        ioExecutor.execute(() -> {
            try {
                Response<ApiResponse.OrderListResponse> response =
                    ApiClient.getOrderApi().getOrders(1, 50, null).execute();
                mainHandler.post(() -> {
                    // Runs on the main thread; skipping stale or post-destroy results stops a
                    // finished screen from touching views or showing toasts.
                    if (generation != loadGeneration || isFinishing() || isDestroyed()) return;
                    if (response.isSuccessful() && response.body() != null) {
                        // The list is replaced rather than merged, so orders that the server no
                        // longer returns disappear on reload.
                        orders.clear();
                        orders.addAll(response.body().getOrders());
                        adapter.notifyDataSetChanged();
                        if (orders.isEmpty()) {
                            Toast.makeText(this, "暂无订单", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, "获取订单失败", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (IOException e) {
                // A network failure gets the same stale and destroyed checks before it shows a
                // toast.
                mainHandler.post(() -> {
                    if (generation != loadGeneration || isFinishing() || isDestroyed()) return;
                    Toast.makeText(this, "网络连接失败", Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private void openBalancePayment(Order order) {
        // Only pending orders can reach the payment screen; the order id travels under the key
        // "order_id".
        if (order == null || !order.isPending()) {
            return;
        }
        Intent intent = new Intent(this, PaymentActivity.class);
        intent.putExtra("order_id", order.getId());
        startActivity(intent);
    }

    private void openLogistics(Order order) {
        // Only orders whose canTrackLogistics returns true open the tracking screen, keyed by that
        // screen's own extra constant.
        if (order == null || !order.canTrackLogistics()) return;
        Intent intent = new Intent(this, OrderTrackingActivity.class);
        intent.putExtra(OrderTrackingActivity.EXTRA_ORDER_ID, order.getId());
        startActivity(intent);
    }

    /**
     * The confirmation text depends on whether the order is pending; the delete itself runs only
     * from the positive button.
     */
    private void confirmDeleteOrder(Order order) {
        if (order == null) return;
        new AlertDialog.Builder(this)
                .setTitle("删除订单")
                .setMessage(order.isPending()
                        ? "待支付订单删除后会自动取消并恢复库存。"
                        : "删除后将不再显示在我的订单里，后台仍会保留记录。")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", (dialog, which) -> deleteOrder(order))
                .show();
    }

    /**
     * On success the row is removed locally instead of reloading the list; on an HTTP error the
     * server's message is shown when parseError can extract one.
     */
    private void deleteOrder(Order order) {
        ioExecutor.execute(() -> {
            try {
                Response<ApiResponse.OrderDetailResponse> response =
                        ApiClient.getOrderApi().deleteOrder(order.getId()).execute();
                mainHandler.post(() -> {
                    if (response.isSuccessful()) {
                        // Removes the order that was bound to the tapped row; notifyDataSetChanged
                        // then redraws every row.
                        orders.remove(order);
                        adapter.notifyDataSetChanged();
                        Toast.makeText(this, "订单已删除", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, parseError(response, "删除失败"), Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (IOException e) {
                mainHandler.post(() -> Toast.makeText(this, "网络连接失败", Toast.LENGTH_SHORT).show());
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Bumping the generation makes any load result still in flight fail its check.
        loadGeneration++;
        // shutdownNow interrupts the running task and drops queued ones, and clearing the handler
        // drops results already posted but not yet run.
        ioExecutor.shutdownNow();
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Parses the error body as JSON into ErrorResponse and returns its error text when it is not
     * blank. A missing body, a blank message, or any read or parse exception returns fallback
     * instead.
     */
    private String parseError(Response<?> response, String fallback) {
        try {
            if (response.errorBody() != null) {
                ApiResponse.ErrorResponse error = gson.fromJson(response.errorBody().string(), ApiResponse.ErrorResponse.class);
                if (error != null && error.getError() != null && !error.getError().trim().isEmpty()) {
                    return error.getError();
                }
            }
        } catch (Exception ignored) {
        }
        return fallback;
    }

    /**
     * An inner (non-static) class so that row clicks can call the activity's own navigation and
     * delete methods.
     */
    class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.ViewHolder> {
        private final List<Order> orderList;

        OrderAdapter(List<Order> orderList) {
            this.orderList = orderList;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.item_order, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Each bind sets fresh click listeners that capture this order, so a recycled holder
            // never acts on the order it showed before.
            final Order order = orderList.get(position);
            holder.titleText.setText(order.getProductTitle());
            holder.coverImage.setContentDescription(order.getProductTitle());
            holder.priceText.setText(order.getTotalPriceFormatted());
            holder.quantityText.setText("×" + order.getQuantity());
            holder.statusText.setText(order.getStatusText());
            holder.dateText.setText(formatDate(order.getCreatedAt()));
            // The pay button only appears for pending orders; the click handler checks this again
            // itself.
            holder.payBtn.setVisibility(order.isPending() ? View.VISIBLE : View.GONE);
            holder.payBtn.setOnClickListener(v -> openBalancePayment(order));

            holder.trackingBtn.setVisibility(order.canTrackLogistics() ? View.VISIBLE : View.GONE);
            // The button label switches depending on whether the order already has logistics data.
            holder.trackingBtn.setText(order.hasLogistics() ? "物流跟踪" : "查看进度");
            holder.trackingBtn.setOnClickListener(v -> openLogistics(order));
            // The latest logistics event's text wins; otherwise the order's logistics message is
            // used, and a "paid" order with neither gets a waiting-for-shipment text.
            String logisticsSummary = order.getLatestLogistics() == null
                    ? order.getLogisticsMessage()
                    : order.getLatestLogistics().getContext();
            if (TextUtils.isEmpty(logisticsSummary) && "paid".equals(order.getStatus())) {
                logisticsSummary = "等待商家发货";
            }
            holder.logisticsText.setText(logisticsSummary);
            // The summary line shows only when tracking is possible and there is text to show.
            holder.logisticsText.setVisibility(order.canTrackLogistics() && !TextUtils.isEmpty(logisticsSummary)
                    ? View.VISIBLE : View.GONE);
            holder.deleteBtn.setOnClickListener(v -> confirmDeleteOrder(order));

            // A row tap sends pending orders to payment first, otherwise to tracking when allowed,
            // and otherwise does nothing.
            holder.itemView.setOnClickListener(v -> {
                if (order.isPending()) {
                    openBalancePayment(order);
                } else if (order.canTrackLogistics()) {
                    openLogistics(order);
                }
            });

            // 加载产品封面
            Glide.with(OrderListActivity.this)
                    .load(order.getProductCover())
                    .placeholder(R.drawable.ic_placeholder_product)
                    .dontAnimate()
                    .into(holder.coverImage);
        }

        /**
         * Keeps at most the first 10 characters, which for an ISO-style timestamp is the date
         * part; shorter values pass through and null or empty gives an empty string.
         */
        private String formatDate(String value) {
            if (TextUtils.isEmpty(value)) return "";
            return value.length() > 10 ? value.substring(0, 10) : value;
        }

        @Override
        public int getItemCount() {
            return orderList.size();
        }

        /**
         * Looks up every row view once when the holder is created, so binding never repeats
         * findViewById.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView coverImage;
            TextView titleText;
            TextView priceText;
            TextView quantityText;
            TextView statusText;
            TextView dateText;
            TextView logisticsText;
            TextView payBtn;
            TextView trackingBtn;
            TextView deleteBtn;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                coverImage = itemView.findViewById(R.id.img_order_cover);
                titleText = itemView.findViewById(R.id.text_order_title);
                priceText = itemView.findViewById(R.id.text_order_price);
                quantityText = itemView.findViewById(R.id.text_order_quantity);
                statusText = itemView.findViewById(R.id.text_order_status);
                dateText = itemView.findViewById(R.id.text_order_date);
                logisticsText = itemView.findViewById(R.id.text_order_logistics_summary);
                payBtn = itemView.findViewById(R.id.btn_order_pay);
                trackingBtn = itemView.findViewById(R.id.btn_order_tracking);
                deleteBtn = itemView.findViewById(R.id.btn_order_delete);
            }
        }
    }
}
