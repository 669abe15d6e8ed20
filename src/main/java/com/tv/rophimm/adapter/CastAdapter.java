/*
 * Shows a list of cast members, each with a name, gender text and an avatar loaded through Glide,
 * and reports the clicked member to one click listener. A stroke view in each item is visible only
 * while that item has focus. The list reference is fixed when the adapter is built.
 */
package com.tv.rophimm.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.tv.rophimm.R;
import com.tv.rophimm.model.Cast;

import java.util.ArrayList;
import java.util.List;

public class CastAdapter extends RecyclerView.Adapter<CastAdapter.CastViewHolder> {

    /**
     * Held as passed in, with no copy, so a caller that edits this list must also send the
     * matching notify call. A null argument becomes an empty list.
     */
    private final List<Cast> casts;
    private OnCastClickListener listener;

    public CastAdapter(List<Cast> casts, OnCastClickListener listener) {
        this.casts = casts != null ? casts : new ArrayList<>();
        this.listener = listener;
    }

    @NonNull
    @Override
    public CastViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_cast, parent, false);
        return new CastViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CastViewHolder holder, int position) {
        final Cast cast = casts.get(position);
        if (cast == null) {
            return;
        }

        // Bind name
        if (holder.textCastName != null) {
            holder.textCastName.setText(cast.getName());
        }

        // Bind gender
        if (holder.textGender != null) {
            holder.textGender.setText(cast.getGenderText());
        }

        // Bind avatar
        String avatarUrl = cast.getAvatarUrl();
        // A non-empty URL is loaded with center crop. The square placeholder shows while the image
        // loads and stays if the load fails.
        if (holder.imageCast != null && avatarUrl != null && !avatarUrl.isEmpty()) {
            Glide.with(holder.itemView.getContext())
                    .load(avatarUrl)
                    .placeholder(R.drawable.ic_placeholder_square)
                    .error(R.drawable.ic_placeholder_square)
                    .centerCrop()
                    .into(holder.imageCast);
        } else {
            // With no URL, any earlier Glide request on this recycled view is cancelled first.
            // That way an image still loading for a previous item cannot land here after the
            // placeholder is set.
            Glide.with(holder.itemView.getContext()).clear(holder.imageCast);
            holder.imageCast.setImageResource(R.drawable.ic_placeholder_square);
        }

        // Focus stroke
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            if (holder.viewSelectedStroke != null) {
                holder.viewSelectedStroke.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
            }
        });

        // Click listener
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCastClick(cast);
            }
        });
    }

    @Override
    public int getItemCount() {
        return casts.size();
    }

    // ===== ViewHolder =====
    static class CastViewHolder extends RecyclerView.ViewHolder {

        ImageView imageCast;
        TextView textCastName;
        TextView textGender;
        View viewSelectedStroke;

        CastViewHolder(@NonNull View itemView) {
            super(itemView);
            imageCast = itemView.findViewById(R.id.imageCast);
            textCastName = itemView.findViewById(R.id.textCastName);
            textGender = itemView.findViewById(R.id.textGender);
            viewSelectedStroke = itemView.findViewById(R.id.viewSelectedStroke);
        }
    }

    /**
     * Interface for Cast item click events
     */
    public interface OnCastClickListener {
        void onCastClick(Cast cast);
    }
}
