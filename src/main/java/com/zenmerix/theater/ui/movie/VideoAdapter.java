/*
 * Binds a list of Video objects to cards showing cover, title, play count, duration and a VIP
 * badge, with two separate tap targets. The adapter keeps the list reference it was given rather
 * than a copy, so the caller changes that list and must notify the adapter itself. A tap on the
 * card goes to the click listener and a tap on the share button goes to the share listener; either
 * may be null.
 */
package com.zenmerix.theater.ui.movie;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zenmerix.theater.R;
import com.zenmerix.theater.data.model.Video;

import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder> {

    public interface OnVideoClickListener {
        void onVideoClick(Video video);
    }

    public interface OnVideoShareListener {
        void onVideoShare(Video video);
    }

    /**
     * The caller's list instance; getItemCount reads its current size on every call.
     */
    private final List<Video> videos;
    private final OnVideoClickListener listener;
    private final OnVideoShareListener shareListener;

    public VideoAdapter(List<Video> videos, OnVideoClickListener listener, OnVideoShareListener shareListener) {
        this.videos = videos;
        this.listener = listener;
        this.shareListener = shareListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_video, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Video video = videos.get(position);
        holder.titleText.setText(video.getTitle());
        // The formatted count is followed by the fixed suffix meaning "plays".
        holder.viewsText.setText(video.getViewsFormatted() + " 次播放");
        holder.durationText.setText(video.getDurationFormatted());
        // Visibility is set in both branches because a recycled holder would otherwise keep the
        // badge state of the video it showed before.
        holder.vipBadge.setVisibility(video.isVip() ? View.VISIBLE : View.GONE);

        // The video placeholder covers both the loading time and a failed load.
        Glide.with(holder.itemView.getContext())
                .load(video.getCoverUrl())
                .placeholder(R.drawable.ic_placeholder_video)
                .error(R.drawable.ic_placeholder_video)
                .centerCrop()
                .into(holder.coverImage);

        // Listeners are rebound on each bind so a recycled holder reports the video now shown, not
        // the one it held earlier.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onVideoClick(video);
        });

        // The share button consumes its own taps, so sharing does not also trigger the card click.
        holder.shareButton.setOnClickListener(v -> {
            if (shareListener != null) shareListener.onVideoShare(video);
        });
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView coverImage;
        ImageView shareButton;
        TextView titleText;
        TextView viewsText;
        TextView durationText;
        TextView vipBadge;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            coverImage = itemView.findViewById(R.id.img_video_cover);
            shareButton = itemView.findViewById(R.id.btn_video_share);
            titleText = itemView.findViewById(R.id.text_video_title);
            viewsText = itemView.findViewById(R.id.text_video_views);
            durationText = itemView.findViewById(R.id.text_video_duration);
            vipBadge = itemView.findViewById(R.id.text_vip_badge);
        }
    }
}
