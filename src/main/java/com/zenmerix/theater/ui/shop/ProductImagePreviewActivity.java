/*
 * Shows a full-screen, swipeable gallery of product images passed in through Intent extras, with
 * one zoomable page per URL. onCreate cleans the URL list and closes at once when nothing usable
 * remains. It then attaches PreviewAdapter to a ViewPager2 and keeps a "current/total" counter in
 * step through a page-change callback. PreviewAdapter builds each page as a black frame holding a
 * ZoomImageView, PreviewHolder loads the URL with Glide, and recycling resets the zoom so a reused
 * page starts fitted.
 */
package com.zenmerix.theater.ui.shop;

import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.zenmerix.theater.R;

import java.util.ArrayList;

public class ProductImagePreviewActivity extends AppCompatActivity {

    public static final String EXTRA_IMAGES = "product_images";
    public static final String EXTRA_INDEX = "initial_index";
    public static final String EXTRA_TITLE = "product_title";

    /**
     * Trimmed, non-blank URLs from EXTRA_IMAGES. The same list backs the adapter and the counter
     * total, and it is filled once before the adapter is set.
     */
    private final ArrayList<String> images = new ArrayList<>();
    private TextView counterText;
    private ViewPager2 pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
        setContentView(R.layout.activity_product_image_preview);

        ArrayList<String> extras = getIntent().getStringArrayListExtra(EXTRA_IMAGES);
        if (extras != null) {
            for (String url : extras) {
                // Null and whitespace-only entries are dropped, so [" a.jpg ", "", null] yields a
                // single page for "a.jpg".
                if (url != null && !url.trim().isEmpty()) {
                    images.add(url.trim());
                }
            }
        }
        // With nothing to show, the activity closes before any view lookup, so counterText and
        // pager stay null on this path and updateCounter is never reached.
        if (images.isEmpty()) {
            finish();
            return;
        }

        TextView titleText = findViewById(R.id.text_preview_title);
        counterText = findViewById(R.id.text_preview_counter);
        pager = findViewById(R.id.pager_images);

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        // A missing or blank title extra falls back to a fixed default label.
        titleText.setText(title == null || title.trim().isEmpty() ? "商品图片" : title);
        findViewById(R.id.btn_close).setOnClickListener(v -> finish());

        pager.setAdapter(new PreviewAdapter(images));
        int initialIndex = getIntent().getIntExtra(EXTRA_INDEX, 0);
        // Clamps the requested start page into range: with 3 images, an index of 7 becomes 2 and
        // -1 becomes 0.
        initialIndex = Math.max(0, Math.min(initialIndex, images.size() - 1));
        // Passing false jumps without a scroll animation. The counter is set by hand next because
        // the page-change callback is registered only after this jump and so does not see it.
        pager.setCurrentItem(initialIndex, false);
        updateCounter(initialIndex);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                updateCounter(position);
            }
        });
    }

    private void updateCounter(int position) {
        // Shows a 1-based position, so page index 0 of 3 images reads "1/3".
        counterText.setText((position + 1) + "/" + images.size());
    }

    private static class PreviewAdapter extends RecyclerView.Adapter<PreviewHolder> {
        private final ArrayList<String> images;

        PreviewAdapter(ArrayList<String> images) {
            this.images = images;
        }

        @Override
        public PreviewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            FrameLayout root = new FrameLayout(parent.getContext());
            root.setBackgroundColor(Color.BLACK);
            root.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            ZoomImageView imageView = new ZoomImageView(parent.getContext());
            imageView.setBackgroundColor(Color.BLACK);
            root.addView(imageView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            return new PreviewHolder(root, imageView);
        }

        @Override
        public void onBindViewHolder(PreviewHolder holder, int position) {
            holder.bind(images.get(position));
        }

        @Override
        public void onViewRecycled(PreviewHolder holder) {
            // Returns the zoom to the fitted view before this page is reused for another image.
            holder.reset();
            super.onViewRecycled(holder);
        }

        @Override
        public int getItemCount() {
            return images.size();
        }
    }

    private static class PreviewHolder extends RecyclerView.ViewHolder {
        private final ZoomImageView imageView;

        PreviewHolder(FrameLayout itemView, ZoomImageView imageView) {
            super(itemView);
            this.imageView = imageView;
        }

        void bind(String url) {
            // Sets MATRIX scaling before each load because ZoomImageView places the picture only
            // through its matrix. Its resetZoom then refits whatever drawable Glide delivers,
            // whether placeholder, error image or the loaded picture.
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            Glide.with(imageView.getContext())
                    .load(url)
                    .placeholder(R.drawable.ic_placeholder_product)
                    .error(R.drawable.ic_placeholder_product)
                    .fitCenter()
                    .into(imageView);
        }

        void reset() {
            imageView.resetZoom();
        }
    }
}
