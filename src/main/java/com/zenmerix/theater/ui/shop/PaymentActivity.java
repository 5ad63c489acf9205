/*
 * Shows a product order confirmation screen that either builds a new pending order from intent
 * extras or loads an existing order by id so the user can pay it. Each network call runs on its
 * own single-thread executor and posts its result back through mainHandler, so view updates happen
 * on the main thread. State is shared through currentOrder and paymentUrl: once bindOrder sets
 * currentOrder, the main button, the alipay and wechat buttons and the dialogs act on that order
 * instead of creating another. Payment goes through the MEE balance endpoint, an external payment
 * URL or PaymentImageDialog.
 */
package com.zenmerix.theater.ui.shop;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.zenmerix.theater.R;
import com.zenmerix.theater.data.api.ApiClient;
import com.zenmerix.theater.data.api.WalletApi;
import com.zenmerix.theater.data.model.ApiResponse;
import com.zenmerix.theater.data.model.Order;
import com.zenmerix.theater.data.model.User;
import com.zenmerix.theater.ui.profile.ShippingAddressActivity;
import com.zenmerix.theater.ui.profile.WalletActivity;
import com.zenmerix.theater.util.Constants;
import com.zenmerix.theater.util.ShippingAddressManager;
import com.zenmerix.theater.util.TokenManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Response;

/**
 * 商品订单确认页。
 * 支持直接创建订单，也支持按 order_id 读取已有订单继续支付。
 */
public class PaymentActivity extends AppCompatActivity {

    private ImageView productImage;
    private TextView productTitle;
    private TextView productPrice;
    private TextView textTotal;
    private TextView textQuantity;
    private TextView walletBalanceText;
    private TextView shippingAddressText;
    private TextView editAddressButton;
    private TextView alipayPayButton;
    private TextView wechatPayButton;
    private EditText remarkInput;
    private Button payBtn;

    /**
     * Reads the saved shipping address; bindShippingAddress reloads it before every order
     * creation, so edits made on ShippingAddressActivity are picked up.
     */
    private ShippingAddressManager addressManager;
    private ShippingAddressManager.ShippingAddress shippingAddress;

    private int productId;
    /**
     * Zero means no existing order; a positive value makes onCreate load that order instead of
     * showing product extras.
     */
    private int orderId;
    /**
     * Kept at least 1 by onCreate and bindOrder, so it can safely divide the order total.
     */
    private int quantity = 1;
    private double price;

    /**
     * Stays null until an order is loaded or created; after that, submitOrder and
     * startImagePayment pay this order instead of creating a new one.
     */
    private Order currentOrder;
    /**
     * Payment link from the latest order response; showOrderCreatedDialog offers it only when it
     * is non-blank.
     */
    private String paymentUrl;

    /**
     * Worker threads post every UI change through this handler, because views may only be touched
     * on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Used to parse error bodies into ErrorResponse and to serialize the returned User for
     * TokenManager.
     */
    private final Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        productImage = findViewById(R.id.img_product);
        productTitle = findViewById(R.id.text_product_title);
        productPrice = findViewById(R.id.text_product_price);
        textTotal = findViewById(R.id.text_total);
        textQuantity = findViewById(R.id.text_quantity);
        walletBalanceText = findViewById(R.id.text_wallet_balance);
        shippingAddressText = findViewById(R.id.text_shipping_address);
        editAddressButton = findViewById(R.id.btn_edit_address);
        alipayPayButton = findViewById(R.id.btn_pay_alipay);
        wechatPayButton = findViewById(R.id.btn_pay_wechat);
        remarkInput = findViewById(R.id.edit_remark);
        payBtn = findViewById(R.id.btn_pay);
        ImageView backBtn = findViewById(R.id.btn_back);

        addressManager = new ShippingAddressManager(this);

        backBtn.setOnClickListener(v -> finish());
        editAddressButton.setOnClickListener(v ->
                startActivity(new Intent(this, ShippingAddressActivity.class)));
        shippingAddressText.setOnClickListener(v ->
                startActivity(new Intent(this, ShippingAddressActivity.class)));

        alipayPayButton.setOnClickListener(v -> startImagePayment("alipay", "支付宝"));
        wechatPayButton.setOnClickListener(v -> startImagePayment("wechat", "微信"));

        // An order_id extra takes priority: the product extras read below are then replaced by the
        // loaded order's data in bindOrder.
        orderId = getIntent().getIntExtra("order_id", 0);
        productId = getIntent().getIntExtra(Constants.EXTRA_PRODUCT_ID, 0);
        String title = getIntent().getStringExtra("product_title");
        price = getIntent().getDoubleExtra("product_price", 0);
        quantity = getIntent().getIntExtra("quantity", 1);
        // A missing, zero or negative quantity extra becomes 1, so the total shown is never zero
        // or negative because of the count.
        if (quantity <= 0) {
            quantity = 1;
        }
        String cover = getIntent().getStringExtra("product_cover");

        if (orderId > 0) {
            // Disabled until loadOrder returns, so a tap cannot try to create a new order while
            // the existing one is still loading.
            payBtn.setEnabled(false);
            payBtn.setText("读取订单...");
            loadOrder(orderId);
        } else {
            bindProduct(title, cover, price, quantity);
            payBtn.setText("提交订单");
        }

        // submitOrder chooses between paying currentOrder and creating a new order, so one
        // listener serves both modes.
        payBtn.setOnClickListener(v -> submitOrder());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The saved address is shown only while no order exists; a loaded order keeps the address
        // stored on that order.
        if (orderId <= 0 && currentOrder == null) {
            bindShippingAddress();
        }
        // Runs on every resume, so the balance refreshes after the user returns from recharging on
        // WalletActivity.
        loadWalletBalance();
    }

    private void bindProduct(String title, String cover, double itemPrice, int itemQuantity) {
        productTitle.setText(title != null ? title : "");
        productPrice.setText("¥" + String.format("%.2f", itemPrice));
        textQuantity.setText("×" + itemQuantity);
        // Total is unit price times count, for example 19.99 × 3 shows ¥59.97.
        textTotal.setText("¥" + String.format("%.2f", itemPrice * itemQuantity));

        Glide.with(this)
                .load(cover)
                .placeholder(R.drawable.ic_placeholder_product)
                .centerCrop()
                .into(productImage);
    }

    private void bindOrder(Order order) {
        if (order == null) {
            return;
        }
        currentOrder = order;
        orderId = order.getId();
        productId = order.getProductId();
        // A non-positive quantity from the server is treated as 1.
        quantity = order.getQuantity() > 0 ? order.getQuantity() : 1;

        double total = order.getTotalPrice();
        // The server sends only the total, so the unit price is rebuilt from it: a total of 59.97
        // with quantity 3 gives 19.99 per item.
        double itemPrice = quantity > 0 ? total / quantity : total;
        bindProduct(order.getProductTitle(), order.getProductCover(), itemPrice, quantity);
        // Overwrites the total that bindProduct computed, so the screen shows the server's
        // formatted total rather than a recomputed one.
        textTotal.setText(order.getTotalPriceFormatted());

        if (order.getAddress() != null && !order.getAddress().trim().isEmpty()) {
            shippingAddressText.setText(order.getAddress());
        }
        if (order.getRemark() != null && !order.getRemark().trim().isEmpty()) {
            remarkInput.setText(order.getRemark());
        }
        // Address and remark are fixed once an order exists, so their inputs are locked.
        editAddressButton.setEnabled(false);
        shippingAddressText.setEnabled(false);
        remarkInput.setEnabled(false);

        // Only a pending order can be paid; for any other status the button shows the status text
        // and stays disabled.
        payBtn.setEnabled(order.isPending());
        payBtn.setText(order.isPending() ? "MEE 币支付" : order.getStatusText());
    }

    private void loadOrder(int id) {
        // The call blocks, so it runs on a worker thread and the response is handled back on the
        // main thread.
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                Response<ApiResponse.OrderDetailResponse> response =
                        ApiClient.getOrderApi().getOrder(id).execute();
                mainHandler.post(() -> {
                    if (response.isSuccessful() && response.body() != null) {
                        ApiResponse.OrderDetailResponse data = response.body();
                        paymentUrl = data.getPaymentUrl();
                        bindOrder(data.getOrder());
                        updateWalletBalance(data.getWalletBalance());
                    } else {
                        Toast.makeText(this, parseOrderError(response), Toast.LENGTH_SHORT).show();
                        // Without the order there is nothing to pay, so the page closes after an
                        // error status or a network failure.
                        finish();
                    }
                });
            } catch (Exception e) {
                mainHandler.post(() -> {
                    Toast.makeText(this, "网络连接失败", Toast.LENGTH_SHORT).show();
                    finish();
                });
            }
        });
    }

    private void loadWalletBalance() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                Response<WalletApi.WalletResponse> response =
                        ApiClient.getWalletApi().getWallet().execute();
                // Failures are silently ignored here, so the balance text keeps its previous
                // value.
                if (response.isSuccessful() && response.body() != null) {
                    mainHandler.post(() -> updateWalletBalance(response.body().getWalletBalance()));
                }
            } catch (Exception ignored) {
            }
        });
        // Lets the executor's thread end once the single submitted task finishes; the task already
        // queued still runs.
        executor.shutdown();
    }

    private void updateWalletBalance(double balance) {
        walletBalanceText.setText("当前 MEE 币余额 " + String.format("%.2f", balance));
    }

    private void bindShippingAddress() {
        shippingAddress = addressManager.getAddress();
        shippingAddressText.setText(shippingAddress.formatForDisplay());
        shippingAddressText.setTextColor(getResources()
                .getColor(shippingAddress.isComplete() ? R.color.text_primary : R.color.text_secondary));
    }

    private void submitOrder() {
        // With an order already bound, the button pays it from the MEE balance instead of creating
        // a second order.
        if (currentOrder != null) {
            confirmBalancePayment(currentOrder);
            return;
        }

        // Re-reads the address at tap time so the order uses what is saved now, not what was shown
        // at the last resume.
        bindShippingAddress();
        if (shippingAddress == null || !shippingAddress.isComplete()) {
            new AlertDialog.Builder(this)
                    .setTitle("请先设置收货地址")
                    .setMessage("商城下单会直接使用我的页面保存的收货地址。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("去设置", (dialog, which) ->
                            startActivity(new Intent(this, ShippingAddressActivity.class)))
                    .show();
            return;
        }

        // Disabled before the login check and the request, so repeated taps cannot send duplicate
        // create requests; every exit below turns it back on.
        payBtn.setEnabled(false);
        payBtn.setText("创建订单...");

        TokenManager tm = new TokenManager(this);
        if (!tm.isLoggedIn()) {
            payBtn.setEnabled(true);
            payBtn.setText("提交订单");
            Toast.makeText(this, "请先登录后再下单", Toast.LENGTH_SHORT).show();
            return;
        }

        // Request fields: product_id, quantity, the address formatted for orders, and remark only
        // when the trimmed text is non-empty.
        Map<String, Object> body = new HashMap<>();
        try {
            body.put("product_id", productId);
            body.put("quantity", quantity);
            body.put("address", shippingAddress.formatForOrder());
            String remark = remarkInput.getText().toString().trim();
            if (!remark.isEmpty()) {
                body.put("remark", remark);
            }
        } catch (Exception e) {
            payBtn.setEnabled(true);
            payBtn.setText("提交订单");
            Toast.makeText(this, "提交信息有误", Toast.LENGTH_SHORT).show();
            return;
        }

        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                Response<ApiResponse.OrderDetailResponse> resp =
                        ApiClient.getOrderApi().createOrder(body).execute();
                mainHandler.post(() -> {
                    // The button is reset before bindOrder runs, so on success bindOrder's label
                    // and enabled state replace this reset.
                    payBtn.setEnabled(true);
                    payBtn.setText("提交订单");
                    if (resp.isSuccessful() && resp.body() != null) {
                        ApiResponse.OrderDetailResponse data = resp.body();
                        paymentUrl = data.getPaymentUrl();
                        bindOrder(data.getOrder());
                        updateWalletBalance(data.getWalletBalance());
                        // bindOrder has already set currentOrder, so the dialog's MEE button and
                        // later taps pay this new order.
                        showOrderCreatedDialog(data);
                    } else {
                        Toast.makeText(this, parseOrderError(resp), Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                mainHandler.post(() -> {
                    payBtn.setEnabled(true);
                    payBtn.setText("提交订单");
                    Toast.makeText(this, "网络错误", Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private void showOrderCreatedDialog(ApiResponse.OrderDetailResponse data) {
        // A page left while the request ran can no longer show a dialog.
        if (isFinishing() || isDestroyed()) return;
        // A null response falls back to the order and URL already stored on the page.
        Order order = data != null ? data.getOrder() : currentOrder;
        String url = data != null ? data.getPaymentUrl() : paymentUrl;
        paymentUrl = url;
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("订单已创建")
                .setMessage("订单已进入待支付状态，请选择支付方式完成付款。支付确认前不会提示购买成功，也不会发货。"
                        + (order != null ? "\n订单ID：" + order.getId() : ""))
                .setNegativeButton("稍后支付", null)
                .setNeutralButton("MEE 币支付", (dialog, which) -> confirmBalancePayment(currentOrder));
        if (url != null && !url.trim().isEmpty()) {
            // The external channel is offered only when the server sent a non-blank payment URL.
            builder.setPositiveButton("打开支付通道", (dialog, which) -> openPaymentChannel(url));
        }
        builder.show();
    }

    private void startImagePayment(String channel, String channelName) {
        // An existing order is reused for image payment, but only while it is still pending.
        if (currentOrder != null) {
            if (!currentOrder.isPending()) {
                Toast.makeText(this, "当前订单不能支付", Toast.LENGTH_SHORT).show();
                return;
            }
            showPaymentImagesForOrder(channel, channelName, currentOrder);
            return;
        }
        createOrderThenShowPaymentImages(channel, channelName);
    }

    private void createOrderThenShowPaymentImages(String channel, String channelName) {
        // Runs the same address and login checks as submitOrder, but before touching any button,
        // so an early return needs no button reset.
        bindShippingAddress();
        if (shippingAddress == null || !shippingAddress.isComplete()) {
            new AlertDialog.Builder(this)
                    .setTitle("请先设置收货地址")
                    .setMessage("选择" + channelName + "付款前需要先创建待支付订单。请先设置收货地址，订单创建后会自动弹出"
                            + channelName + "付款图片。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("去设置", (dialog, which) ->
                            startActivity(new Intent(this, ShippingAddressActivity.class)))
                    .show();
            return;
        }

        TokenManager tm = new TokenManager(this);
        if (!tm.isLoggedIn()) {
            Toast.makeText(this, "请先登录后再下单", Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, Object> body = new HashMap<>();
        try {
            body.put("product_id", productId);
            body.put("quantity", quantity);
            body.put("address", shippingAddress.formatForOrder());
            String remark = remarkInput.getText().toString().trim();
            if (!remark.isEmpty()) {
                body.put("remark", remark);
            }
        } catch (Exception e) {
            Toast.makeText(this, "提交信息有误", Toast.LENGTH_SHORT).show();
            return;
        }

        // Both the main button and the two channel buttons are disabled, so no path can start a
        // second create request while this one runs.
        payBtn.setEnabled(false);
        payBtn.setText("创建订单...");
        setImagePaymentButtonsEnabled(false);

        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                Response<ApiResponse.OrderDetailResponse> resp =
                        ApiClient.getOrderApi().createOrder(body).execute();
                mainHandler.post(() -> {
                    // Buttons are reset before bindOrder, which then sets the final label of the
                    // main button for the new order.
                    payBtn.setEnabled(true);
                    payBtn.setText("提交订单");
                    setImagePaymentButtonsEnabled(true);
                    if (resp.isSuccessful() && resp.body() != null) {
                        ApiResponse.OrderDetailResponse data = resp.body();
                        paymentUrl = data.getPaymentUrl();
                        bindOrder(data.getOrder());
                        updateWalletBalance(data.getWalletBalance());
                        // The channel and name captured from the original tap are carried through,
                        // so the images shown match the button the user pressed.
                        showPaymentImagesForOrder(channel, channelName, data.getOrder());
                    } else {
                        Toast.makeText(this, parseOrderError(resp), Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                mainHandler.post(() -> {
                    payBtn.setEnabled(true);
                    payBtn.setText("提交订单");
                    setImagePaymentButtonsEnabled(true);
                    Toast.makeText(this, "网络错误", Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private void showPaymentImagesForOrder(String channel, String channelName, Order order) {
        // Without an order, the amount falls back to whatever total the screen currently shows and
        // the order number is left empty.
        String amount = order != null ? order.getTotalPriceFormatted() : textTotal.getText().toString();
        String orderNo = order != null ? "商品订单 #" + order.getId() : "";
        PaymentImageDialog.fetchAndShow(this, channel, channelName, amount, orderNo);
    }

    private void setImagePaymentButtonsEnabled(boolean enabled) {
        if (alipayPayButton != null) {
            alipayPayButton.setEnabled(enabled);
            // Disabled channel buttons are dimmed to 55% opacity as a visual cue.
            alipayPayButton.setAlpha(enabled ? 1f : 0.55f);
        }
        if (wechatPayButton != null) {
            wechatPayButton.setEnabled(enabled);
            wechatPayButton.setAlpha(enabled ? 1f : 0.55f);
        }
    }

    private void confirmBalancePayment(Order order) {
        // The order must be non-null and still pending before the confirm dialog is shown.
        if (order == null || !order.isPending()) {
            Toast.makeText(this, "当前订单不能支付", Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("确认支付")
                .setMessage("确认使用 MEE 币余额支付该订单？\n金额：" + order.getTotalPriceFormatted())
                .setNegativeButton("取消", null)
                .setPositiveButton("确认支付", (dialog, which) -> payExistingOrder(currentOrder))
                .show();
    }

    private void openPaymentChannel(String url) {
        // A null or blank URL means no channel is configured, so a message is shown and nothing is
        // launched.
        if (url == null || url.trim().isEmpty()) {
            Toast.makeText(this, "支付通道暂未配置，请联系客服", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(this, "无法打开支付通道，请稍后重试", Toast.LENGTH_SHORT).show();
        }
    }

    private void payExistingOrder(Order order) {
        if (order == null || !order.isPending()) {
            Toast.makeText(this, "当前订单不能支付", Toast.LENGTH_SHORT).show();
            return;
        }
        payBtn.setEnabled(false);
        payBtn.setText("支付中...");
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                Response<ApiResponse.OrderDetailResponse> response =
                        ApiClient.getOrderApi().payWithBalance(order.getId()).execute();
                mainHandler.post(() -> {
                    // The label is reset before bindOrder, which disables the button and shows the
                    // status text if the order is no longer pending.
                    payBtn.setEnabled(true);
                    payBtn.setText("MEE 币支付");
                    if (response.isSuccessful() && response.body() != null) {
                        ApiResponse.OrderDetailResponse data = response.body();
                        bindOrder(data.getOrder());
                        updateWalletBalance(data.getWalletBalance());
                        // A returned user is saved as JSON through TokenManager, so the stored
                        // profile matches the new balance.
                        saveUserIfPresent(data.getUser());
                        showPaymentSuccessDialog(data.getOrder());
                    } else {
                        handlePaymentError(response);
                    }
                });
            } catch (Exception e) {
                mainHandler.post(() -> {
                    payBtn.setEnabled(true);
                    payBtn.setText("MEE 币支付");
                    Toast.makeText(this, "网络错误", Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private void saveUserIfPresent(User user) {
        if (user == null) {
            return;
        }
        TokenManager tokenManager = new TokenManager(this);
        tokenManager.saveUserJson(gson.toJson(user));
    }

    private void showPaymentSuccessDialog(Order order) {
        if (isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(this)
                .setTitle("MEE 币支付成功")
                .setMessage("订单已支付，平台会尽快处理发货。"
                        + (order != null ? "\n订单ID：" + order.getId() : ""))
                .setPositiveButton("知道了", (dialog, which) -> finish())
                .show();
    }

    private void handlePaymentError(Response<ApiResponse.OrderDetailResponse> response) {
        ApiResponse.ErrorResponse error = parseErrorBody(response);
        // The server's error code insufficient_balance gets a recharge prompt; any other error
        // shows the server's message or a generic failure text.
        if (error != null && "insufficient_balance".equals(error.getCode())) {
            showInsufficientBalanceDialog(error);
            return;
        }
        Toast.makeText(this,
                error != null && error.getError() != null ? error.getError() : "支付失败",
                Toast.LENGTH_SHORT).show();
    }

    private void showInsufficientBalanceDialog(ApiResponse.ErrorResponse error) {
        if (isFinishing() || isDestroyed()) return;
        // Both amounts come from the error body and are shown with two decimals, for example a
        // balance of 12.5 appears as 12.50.
        String message = "当前 MEE 币余额 "
                + String.format("%.2f", error.getWalletBalance())
                + "，需支付 ¥"
                + String.format("%.2f", error.getRequiredAmount())
                + "。请先充值后再回来支付。";
        new AlertDialog.Builder(this)
                .setTitle("MEE 币余额不足")
                .setMessage(message)
                .setNegativeButton("稍后", null)
                .setPositiveButton("去充值", (dialog, which) ->
                        startActivity(new Intent(this, WalletActivity.class)))
                .show();
    }

    private String parseOrderError(Response<ApiResponse.OrderDetailResponse> response) {
        ApiResponse.ErrorResponse error = parseErrorBody(response);
        // A null or blank server message falls back to the generic create-failed text.
        if (error != null && error.getError() != null && !error.getError().trim().isEmpty()) {
            return error.getError();
        }
        return "创建订单失败，请稍后重试";
    }

    private ApiResponse.ErrorResponse parseErrorBody(Response<?> response) {
        try {
            // Reads the error body as a string; an IO or JSON parse failure is swallowed and the
            // method returns null, so every caller must handle null.
            if (response.errorBody() != null) {
                return gson.fromJson(response.errorBody().string(), ApiResponse.ErrorResponse.class);
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
