/*
 * Screen for one product, loaded by the id passed in the intent. A single-thread executor fetches
 * the product and posts the result to the main thread. That result fills the text fields, the
 * media pager, the enabled state of the buy buttons and the recent-browse history. The product
 * field stays null until a load succeeds. Every button handler returns early while it is null, so
 * the buttons do nothing before then. The add-to-cart request goes straight through OkHttp with a
 * bearer token, while buying and chatting start other activities carrying the product's data.
 */
package com.zenmerix.theater.ui.shop;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.zenmerix.theater.R;
import com.zenmerix.theater.data.api.ApiClient;
import com.zenmerix.theater.data.api.NetworkClientFactory;
import com.zenmerix.theater.data.model.Product;
import com.zenmerix.theater.data.model.User;
import com.zenmerix.theater.data.repository.AuthRepository;
import com.zenmerix.theater.data.repository.ProductRepository;
import com.zenmerix.theater.ui.chat.ChatActivity;
import com.zenmerix.theater.util.Constants;
import com.zenmerix.theater.util.RecentBrowseStore;
import com.zenmerix.theater.util.TokenManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ProductDetailActivity extends AppCompatActivity {

    private ViewPager2 mediaPager;
    private TextView mediaIndicator;
    private TextView titleText, priceText, descriptionText, stockText;
    private Button addCartBtn, contactServiceBtn, buyBtn;
    private Product product;
    private ProductMediaAdapter mediaAdapter;

    /**
     * Image URLs in pager order, used by openImagePreview; each image item's index points into
     * this list.
     */
    private final ArrayList<String> previewImageUrls = new ArrayList<>();
    private final ProductRepository repository = new ProductRepository();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final OkHttpClient client = NetworkClientFactory.create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_detail);

        mediaPager = findViewById(R.id.pager_product_media);
        mediaIndicator = findViewById(R.id.text_media_indicator);
        titleText = findViewById(R.id.text_detail_title);
        priceText = findViewById(R.id.text_detail_price);
        descriptionText = findViewById(R.id.text_detail_description);
        stockText = findViewById(R.id.text_detail_stock);
        addCartBtn = findViewById(R.id.btn_add_cart);
        contactServiceBtn = findViewById(R.id.btn_contact_service);
        buyBtn = findViewById(R.id.btn_buy);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        // A missing extra defaults to 0, which skips loading; product then stays null and the
        // buttons do nothing.
        int productId = getIntent().getIntExtra(Constants.EXTRA_PRODUCT_ID, 0);
        if (productId > 0) loadProduct(productId);

        addCartBtn.setOnClickListener(v -> addToCart());
        contactServiceBtn.setOnClickListener(v -> contactService());
        buyBtn.setOnClickListener(v -> buyNow());
    }

    private void loadProduct(int productId) {
        // A fresh executor per load; shutdown() below lets the queued task finish and then ends
        // the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            ProductRepository.Result<Product> res = repository.getProduct(productId);
            // The result is applied on the main thread, as the views require.
            mainHandler.post(() -> {
                if (res.isSuccess() && res.data != null) {
                    product = res.data;
                    titleText.setText(product.getTitle());
                    priceText.setText(product.getPriceFormatted());
                    descriptionText.setText(product.getDescription());
                    stockText.setText("库存: " + product.getStock());
                    bindProductMedia(product);
                    RecentBrowseStore.recordProduct(this, product);

                    // Selling needs both positive stock and the on-sale flag; otherwise the cart
                    // and buy buttons are disabled and the buy button's text changes.
                    boolean canSell = product.getStock() > 0 && product.isOnSale();
                    addCartBtn.setEnabled(canSell);
                    buyBtn.setEnabled(canSell);
                    buyBtn.setText(canSell ? "立即购买" : "已售罄");
                } else {
                    Toast.makeText(this, res.error, Toast.LENGTH_SHORT).show();
                }
            });
        });
        executor.shutdown();
    }

    private void bindProductMedia(Product product) {
        List<ProductMediaAdapter.MediaItem> mediaItems = new ArrayList<>();
        previewImageUrls.clear();

        // A LinkedHashSet drops duplicate URLs and keeps insertion order, so the cover always
        // comes first.
        LinkedHashSet<String> imageUrls = new LinkedHashSet<>();
        if (product.getCoverImage() != null && !product.getCoverImage().trim().isEmpty()) {
            imageUrls.add(product.getCoverImage().trim());
        }
        if (product.getImages() != null) {
            for (String image : product.getImages()) {
                if (image == null || image.trim().isEmpty()) continue;
                imageUrls.add(image.trim());
                // The cap counts the cover too: a cover plus ten gallery images gives six URLs in
                // all. Example: cover "a" and images ["a", " b ", "", "c"] give [a, b, c].
                if (imageUrls.size() >= 6) break;
            }
        }

        for (String imageUrl : imageUrls) {
            previewImageUrls.add(imageUrl);
            // The index is this URL's position in previewImageUrls, so tapping an image opens the
            // preview at that URL.
            mediaItems.add(ProductMediaAdapter.MediaItem.image(imageUrl, previewImageUrls.size() - 1));
        }

        // Videos go after all images and take no preview index; at most three non-blank entries
        // are kept.
        if (product.getVideos() != null) {
            int videoCount = 0;
            for (String video : product.getVideos()) {
                if (video == null || video.trim().isEmpty()) continue;
                mediaItems.add(ProductMediaAdapter.MediaItem.video(video.trim()));
                videoCount++;
                if (videoCount >= 3) break;
            }
        }

        // With no usable media, one blank image item is added so the pager is never empty.
        if (mediaItems.isEmpty()) {
            mediaItems.add(ProductMediaAdapter.MediaItem.image(""));
        }

        mediaAdapter = new ProductMediaAdapter(mediaItems, product.getTitle(), this::openImagePreview);
        mediaPager.setAdapter(mediaAdapter);
        updateMediaIndicator(0, mediaItems.size());
        mediaPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Reads the total from the adapter, so the text reads 2/5 on the second of five
                // pages.
                updateMediaIndicator(position, mediaAdapter.getItemCount());
            }
        });
    }

    private void updateMediaIndicator(int position, int total) {
        if (mediaIndicator == null) return;
        // Clamps the total to at least 1, so the text never shows a zero total.
        int displayTotal = Math.max(total, 1);
        mediaIndicator.setText((position + 1) + "/" + displayTotal);
    }

    private void openImagePreview(int index) {
        if (previewImageUrls.isEmpty()) return;
        // Clamps the index into range: with 3 URLs, 5 becomes 2 and -1 becomes 0.
        int safeIndex = Math.max(0, Math.min(index, previewImageUrls.size() - 1));
        Intent intent = new Intent(this, ProductImagePreviewActivity.class);
        intent.putStringArrayListExtra(
                ProductImagePreviewActivity.EXTRA_IMAGES,
                new ArrayList<>(previewImageUrls)
        );
        intent.putExtra(ProductImagePreviewActivity.EXTRA_INDEX, safeIndex);
        intent.putExtra(ProductImagePreviewActivity.EXTRA_TITLE, product != null ? product.getTitle() : "商品图片");
        startActivity(intent);
    }

    private void addToCart() {
        if (product == null) return;
        TokenManager tm = new TokenManager(this);
        if (!tm.isLoggedIn()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled while the request is in flight so repeat taps don't send duplicate cart posts;
        // both result branches turn it back on.
        addCartBtn.setEnabled(false);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                // Always adds a quantity of 1; the JSON is built by string concatenation from the
                // numeric id.
                String json = "{\"product_id\":" + product.getId() + ",\"quantity\":1}";
                Request req = new Request.Builder()
                        .url(ApiClient.getServerUrl() + "/api/cart")
                        .post(RequestBody.create(json, MediaType.parse("application/json")))
                        .header("Authorization", "Bearer " + tm.getToken())
                        .build();
                Response resp = client.newCall(req).execute();
                // Only the status is read, so the body can be released at once.
                resp.close();
                mainHandler.post(() -> {
                    addCartBtn.setEnabled(true);
                    // isSuccessful reads only the status code, so it still works after close();
                    // any status outside 2xx shows the failure toast.
                    Toast.makeText(this, resp.isSuccessful() ? "已加入购物车 🛒" : "加入失败", Toast.LENGTH_SHORT).show();
                });
            } catch (IOException e) {
                mainHandler.post(() -> {
                    addCartBtn.setEnabled(true);
                    Toast.makeText(this, "网络错误", Toast.LENGTH_SHORT).show();
                });
            }
        });
        executor.shutdown();
    }

    private void buyNow() {
        if (product == null) return;
        TokenManager tm = new TokenManager(this);
        if (!tm.isLoggedIn()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        // Stock and sale status are checked again here, even though loadProduct already disabled
        // the button in that case.
        if (product.getStock() <= 0 || !product.isOnSale()) {
            Toast.makeText(this, "商品已售罄或下架", Toast.LENGTH_SHORT).show();
            return;
        }
        // PaymentActivity receives the product data as extras under these string keys with a fixed
        // quantity of 1.
        Intent intent = new Intent(this, PaymentActivity.class);
        intent.putExtra(Constants.EXTRA_PRODUCT_ID, product.getId());
        intent.putExtra("product_title", product.getTitle());
        intent.putExtra("product_price", product.getPrice());
        intent.putExtra("product_cover", product.getCoverImage());
        intent.putExtra("quantity", 1);
        startActivity(intent);
    }

    private void contactService() {
        if (product == null) return;
        TokenManager tm = new TokenManager(this);
        if (!tm.isLoggedIn()) {
            Toast.makeText(this, "请先登录后联系客服", Toast.LENGTH_SHORT).show();
            return;
        }
        User user = new AuthRepository().getCachedUser();
        // Users with the admin role are sent to the chat section instead; when no user is cached,
        // the chat still opens.
        if (user != null && "admin".equals(user.getRole())) {
            Toast.makeText(this, "管理员请到聊天板块回复用户咨询", Toast.LENGTH_SHORT).show();
            return;
        }
        openCustomerServiceChat();
    }

    /**
     * Uses product without a null check; its only caller, contactService, has already returned
     * when product is null.
     */
    private void openCustomerServiceChat() {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra(ChatActivity.EXTRA_TITLE, "平台客服");
        intent.putExtra(ChatActivity.EXTRA_PRODUCT_ID, product.getId());
        intent.putExtra(ChatActivity.EXTRA_PRODUCT_TITLE, product.getTitle());
        startActivity(intent);
    }
}
