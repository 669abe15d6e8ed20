/*
 * Copies the given thumbnails once, then binds each item's time label and, when a URL is present,
 * loads its image with Glide. getIndexForPosition maps a player position to the item to show and
 * getItemAt reads an item with a bounds check. A click reports the item's current adapter position
 * together with the item. getIndexForPosition relies on the items being in ascending positionMs
 * order.
 */
package com.tv.rophimm.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.tv.rophimm.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The thumbnail strip of the player's D-pad seek: one item per thumbnail, each at the position it
 * shows. A click reports the item so that the player seeks there.
 */
public class SeekThumbnailAdapter extends RecyclerView.Adapter<SeekThumbnailAdapter.ViewHolder> {

    /** A thumbnail starting at positionMs. */
    public static class ThumbItem {
        public final long positionMs;
        public final String imageUrl;

        public ThumbItem(long positionMs, String imageUrl) {
            this.positionMs = positionMs;
            this.imageUrl = imageUrl;
        }
    }

    public interface OnSeekClickListener {
        void onSeekClick(int position, ThumbItem item);
    }

    /**
     * The adapter's own copy, so later changes to the caller's list do not reach it.
     */
    private final List<ThumbItem> items = new ArrayList<>();
    private OnSeekClickListener onSeekClickListener;

    public SeekThumbnailAdapter(List<ThumbItem> items) {
        // A null list gives an empty strip; addAll copies the references, not the items.
        if (items != null) this.items.addAll(items);
    }

    public void setOnSeekClickListener(OnSeekClickListener listener) {
        this.onSeekClickListener = listener;
    }

    public ThumbItem getItemAt(int index) {
        // An out-of-range index returns null instead of throwing.
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    /** The last thumbnail that starts at or before the position; 0 before the first one. */
    public int getIndexForPosition(long playerPositionMs) {
        int index = 0;
        for (int i = 0; i < items.size(); i++) {
            // With starts 0, 10000 and 20000, position 15000 gives index 1 and 25000 gives 2. The
            // break stops at the first start that is later.
            if (items.get(i).positionMs <= playerPositionMs) index = i;
            else break;
        }
        return index;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_player_seek, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ThumbItem item = items.get(position);
        if (holder.textTime != null) holder.textTime.setText(formatTime(item.positionMs));
        // Items without a URL skip the image load, and only their time label is set.
        if (holder.imageThumbnail != null && item.imageUrl != null && !item.imageUrl.isEmpty()) {
            Glide.with(holder.itemView.getContext()).load(item.imageUrl).into(holder.imageThumbnail);
        }
        holder.itemView.setOnClickListener(v -> {
            // The position is read at click time, not captured at bind, so inserts or moves since
            // binding are reflected. NO_POSITION, reported while the item is being removed, is
            // ignored.
            int pos = holder.getBindingAdapterPosition();
            if (onSeekClickListener != null && pos != RecyclerView.NO_POSITION) {
                onSeekClickListener.onSeekClick(pos, items.get(pos));
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private static String formatTime(long ms) {
        long s = ms / 1000;
        // 3725000 ms is 3725 s and shows "1:02:05"; 65000 ms shows "01:05". Locale.ROOT keeps the
        // digits ASCII.
        if (s >= 3600) return String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        return String.format(Locale.ROOT, "%02d:%02d", s / 60, s % 60);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageThumbnail;
        final TextView textTime;

        /**
         * Either view may be missing from the layout, which is why binding checks both for null.
         */
        ViewHolder(@NonNull View itemView) {
            super(itemView);
            imageThumbnail = itemView.findViewById(R.id.imageThumbnail);
            textTime = itemView.findViewById(R.id.textView);
        }
    }
}
