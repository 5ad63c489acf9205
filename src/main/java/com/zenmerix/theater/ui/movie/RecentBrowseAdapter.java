/*
 * Renders recently browsed entries as cards with a cover image, a title and a type label, and
 * forwards taps to an optional listener. The adapter owns its own list: submitList replaces the
 * whole contents and redraws every row, and getDataCount lets callers check whether there is
 * anything to show.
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
import com.zenmerix.theater.util.RecentBrowseStore;

import java.util.ArrayList;
import java.util.List;

public class RecentBrowseAdapter extends RecyclerView.Adapter<RecentBrowseAdapter.ViewHolder> {

    public interface OnRecentClickListener {
        void onRecentClick(RecentBrowseStore.Item item);
    }

    private final List<RecentBrowseStore.Item> items = new ArrayList<>();
    private final OnRecentClickListener listener;

    public RecentBrowseAdapter(OnRecentClickListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the entries into the internal list, so later changes to the caller's list are not
     * seen; null simply leaves the list empty.
     */
    public void submitList(List<RecentBrowseStore.Item> newItems) {
        items.clear();
        if (newItems != null) items.addAll(newItems);
        notifyDataSetChanged();
    }

    public int getDataCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_recent_browse, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        RecentBrowseStore.Item item = items.get(position);
        holder.titleText.setText(item.title);
        // Only type "product" gets the product label and placeholder; any other type, including
        // null, is shown as a video.
        holder.typeText.setText(RecentBrowseStore.TYPE_PRODUCT.equals(item.type) ? "商品" : "影片");
        // The type-matched placeholder is shown while loading and also when the load fails.
        Glide.with(holder.itemView.getContext())
                .load(item.coverUrl)
                .placeholder(RecentBrowseStore.TYPE_PRODUCT.equals(item.type) ? R.drawable.ic_placeholder_product : R.drawable.ic_placeholder_video)
                .error(RecentBrowseStore.TYPE_PRODUCT.equals(item.type) ? R.drawable.ic_placeholder_product : R.drawable.ic_placeholder_video)
                .centerCrop()
                .into(holder.coverImage);
        // Set on every bind so a recycled holder reports the entry it now shows; a null listener
        // makes taps do nothing.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onRecentClick(item);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView coverImage;
        TextView titleText;
        TextView typeText;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            coverImage = itemView.findViewById(R.id.img_recent_cover);
            titleText = itemView.findViewById(R.id.text_recent_title);
            typeText = itemView.findViewById(R.id.text_recent_type);
        }
    }
}
