/*
 * Binds a list of product media entries, images and videos, to RecyclerView cards. Each MediaItem
 * carries its view type, its URL and, for images, an index into a separate preview image list.
 * getItemViewType returns that type, and onCreateViewHolder picks ImageHolder or VideoHolder from
 * it. Image cards load through Glide and, on tap, report their preview index to the supplied
 * listener. Video cards show a play icon and a numbered label, and on tap they start
 * VideoPlayActivity with the URL and the adapter's product title.
 */
package com.zenmerix.theater.ui.shop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zenmerix.theater.R;
import com.zenmerix.theater.ui.movie.VideoPlayActivity;
import com.zenmerix.theater.util.Constants;

import java.util.List;

/**
 * 商品详情页媒体卡片：图片按原比例完整展示，视频显示播放入口。
 */
public class ProductMediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These values double as the RecyclerView view types and are returned unchanged by
     * getItemViewType.
     */
    private static final int TYPE_IMAGE = 1;
    private static final int TYPE_VIDEO = 2;

    /**
     * Receives the position the tapped image holds in the preview image list, not its adapter
     * position.
     */
    public interface OnImageClickListener {
        void onImageClick(int previewIndex);
    }

    public static class MediaItem {
        final int type;
        final String url;
        /**
         * Position of this image in the preview list. Video items store -1 and never report it,
         * because only image cards call the listener.
         */
        final int previewIndex;

        private MediaItem(int type, String url, int previewIndex) {
            this.type = type;
            this.url = url;
            this.previewIndex = previewIndex;
        }

        /**
         * Gives the image preview index 0, so several images created with this form all open the
         * preview at its first page.
         */
        public static MediaItem image(String url) {
            return image(url, 0);
        }

        public static MediaItem image(String url, int previewIndex) {
            return new MediaItem(TYPE_IMAGE, url, previewIndex);
        }

        public static MediaItem video(String url) {
            return new MediaItem(TYPE_VIDEO, url, -1);
        }
    }

    private final List<MediaItem> items;
    private final String productTitle;
    private final OnImageClickListener imageClickListener;

    public ProductMediaAdapter(List<MediaItem> items,
                               String productTitle,
                               OnImageClickListener imageClickListener) {
        this.items = items;
        // A null title is replaced by a fixed label. VideoHolder reads this field through its
        // binding adapter when a video is opened.
        this.productTitle = productTitle != null ? productTitle : "商品视频";
        this.imageClickListener = imageClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than TYPE_VIDEO gets an image card.
        if (viewType == TYPE_VIDEO) {
            return new VideoHolder(parent);
        }
        return new ImageHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        MediaItem item = items.get(position);
        // Dispatches on the holder class. The video label number is position + 1 in the full mixed
        // list, so in [image, video] the video is labelled number 2.
        if (holder instanceof VideoHolder) {
            ((VideoHolder) holder).bind(item.url, productTitle, position + 1);
        } else {
            ((ImageHolder) holder).bind(item.url, () -> {
                // Checked at tap time: a tap on an image with an empty URL, or with no listener
                // set, does nothing.
                if (imageClickListener != null && !TextUtils.isEmpty(item.url)) {
                    imageClickListener.onImageClick(item.previewIndex);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ImageHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;

        ImageHolder(ViewGroup parent) {
            super(new FrameLayout(parent.getContext()));
            FrameLayout root = (FrameLayout) itemView;
            root.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            // A light grey backdrop shows in the margins that FIT_CENTER leaves around images
            // whose aspect ratio differs from the card.
            root.setBackgroundColor(Color.rgb(247, 247, 247));
            root.setClickable(true);
            root.setFocusable(true);
            imageView = new ImageView(parent.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setAdjustViewBounds(false);
            root.addView(imageView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
        }

        void bind(String url, Runnable clickAction) {
            // The listener is replaced on every bind, so a recycled card runs the action of the
            // item it now shows rather than its previous one.
            itemView.setOnClickListener(v -> {
                if (clickAction != null) {
                    clickAction.run();
                }
            });
            imageView.setContentDescription("点击查看商品原图");
            Glide.with(imageView.getContext())
                    .load(url)
                    .placeholder(R.drawable.ic_placeholder_product)
                    .error(R.drawable.ic_placeholder_product)
                    .fitCenter()
                    .into(imageView);
        }
    }

    static class VideoHolder extends RecyclerView.ViewHolder {
        private final TextView label;
        /**
         * Set by bind and read only when the card is tapped, so a recycled card plays the URL of
         * its current item.
         */
        private String videoUrl;

        VideoHolder(ViewGroup parent) {
            super(new FrameLayout(parent.getContext()));
            FrameLayout root = (FrameLayout) itemView;
            root.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            root.setBackgroundColor(Color.BLACK);
            root.setClickable(true);
            root.setFocusable(true);

            ImageView play = new ImageView(parent.getContext());
            play.setImageResource(R.drawable.ic_play);
            play.setColorFilter(Color.WHITE);
            FrameLayout.LayoutParams playParams = new FrameLayout.LayoutParams(dp(parent, 72), dp(parent, 72));
            playParams.gravity = Gravity.CENTER;
            root.addView(play, playParams);

            label = new TextView(parent.getContext());
            label.setTextColor(Color.WHITE);
            label.setTextSize(14);
            label.setGravity(Gravity.CENTER);
            label.setBackgroundColor(0x66000000);
            FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(parent, 42)
            );
            labelParams.gravity = Gravity.BOTTOM;
            root.addView(label, labelParams);

            // The same listener goes on the frame, the icon and the label, so a tap anywhere on
            // the card starts playback.
            View.OnClickListener playClickListener = v -> openVideo(v.getContext());
            root.setOnClickListener(playClickListener);
            play.setOnClickListener(playClickListener);
            label.setOnClickListener(playClickListener);
        }

        void bind(String url, String title, int index) {
            videoUrl = url;
            label.setText("商品视频 " + index + " · 点击播放");
        }

        private void openVideo(Context context) {
            // A null or empty URL shows a short toast and starts nothing.
            if (TextUtils.isEmpty(videoUrl)) {
                Toast.makeText(context, "视频地址无效", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(context, VideoPlayActivity.class);
            intent.setData(Uri.parse(videoUrl));
            intent.putExtra(Constants.EXTRA_VIDEO_ID, 0);
            intent.putExtra("video_url", videoUrl);
            intent.putExtra("video_title", productTitle(context));
            intent.putExtra("video_description", "商品详情视频");
            intent.putExtra("is_product_video", true);
            context.startActivity(intent);
        }

        private String productTitle(Context context) {
            // getBindingAdapter returns null once the holder is no longer bound to an adapter. In
            // that case the fixed fallback title is sent instead.
            RecyclerView.Adapter<?> adapter = getBindingAdapter();
            if (adapter instanceof ProductMediaAdapter) {
                return ((ProductMediaAdapter) adapter).productTitle;
            }
            return "商品视频";
        }

        private static int dp(ViewGroup parent, int value) {
            // Converts dp to pixels with the display density; for example, 72 dp at density 3.0
            // gives 216 px.
            return Math.round(value * parent.getResources().getDisplayMetrics().density);
        }
    }
}
