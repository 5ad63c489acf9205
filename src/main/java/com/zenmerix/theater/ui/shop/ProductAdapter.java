/*
 * Binds Product items to the item_product row layout in a RecyclerView. It fills in the title,
 * price, a category tag, stock text and a Glide-loaded cover. Each row click is passed to an
 * optional listener, and stable IDs come from each product's id.
 */
package com.zenmerix.theater.ui.shop;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zenmerix.theater.R;
import com.zenmerix.theater.data.model.Product;

import java.util.List;

public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ViewHolder> {

    /**
     * Held by reference, not copied, so the owner's later edits to this list show up only after it
     * tells the adapter through notify calls.
     */
    private final List<Product> products;
    private final OnProductClickListener listener;

    public interface OnProductClickListener {
        void onProductClick(Product product);
    }

    public ProductAdapter(List<Product> products, OnProductClickListener listener) {
        this.products = products;
        this.listener = listener;
        // Stable IDs let RecyclerView keep views matched to products across data changes; this
        // relies on getItemId returning a distinct id per product.
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Product product = products.get(position);
        holder.titleText.setText(product.getTitle());
        holder.coverImage.setContentDescription(product.getTitle());
        holder.priceText.setText(product.getPriceFormatted());
        // A null category shows only the fixed prefix label; otherwise the category name follows
        // it after a dot separator.
        holder.tagText.setText(product.getCategoryName() == null ? "小鹿自营" : "小鹿自营 · " + product.getCategoryName());
        // A stock of zero or less shows the out-of-stock text instead of a count.
        holder.stockText.setText(product.getStock() > 0 ? "库存 " + product.getStock() : "暂时缺货");

        Glide.with(holder.coverImage)
                .load(product.getCoverImage())
                .placeholder(R.drawable.ic_placeholder_product)
                .error(R.drawable.ic_placeholder_product)
                .fitCenter()
                .thumbnail(0.2f)
                .override(720, 720)
                .dontAnimate()
                .into(holder.coverImage);
        // The click lambda captures the product bound at this position; a null listener makes the
        // click do nothing.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onProductClick(product);
        });
    }

    @Override
    public int getItemCount() { return products.size(); }

    @Override
    public long getItemId(int position) { return products.get(position).getId(); }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        // Clearing the request on recycle stops a slow load from an earlier binding landing in a
        // view that now shows another product.
        Glide.with(holder.coverImage).clear(holder.coverImage);
        super.onViewRecycled(holder);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView coverImage;
        TextView titleText, tagText, priceText, stockText;

        ViewHolder(View itemView) {
            super(itemView);
            coverImage = itemView.findViewById(R.id.img_product_cover);
            titleText = itemView.findViewById(R.id.text_product_title);
            tagText = itemView.findViewById(R.id.text_product_tag);
            priceText = itemView.findViewById(R.id.text_product_price);
            stockText = itemView.findViewById(R.id.text_product_stock);
        }
    }
}
