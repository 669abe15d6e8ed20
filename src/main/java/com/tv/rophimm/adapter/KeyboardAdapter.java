/*
 * Shows a set of key labels and reports the tapped label string to a listener. The adapter keeps
 * the list given at construction and changes it in place when updateKeys runs.
 */
package com.tv.rophimm.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tv.rophimm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter cho bàn phím ảo
 */
public class KeyboardAdapter extends RecyclerView.Adapter<KeyboardAdapter.KeyboardViewHolder> {

    private List<String> keys;
    private OnKeyClickListener listener;

    public interface OnKeyClickListener {
        void onKeyClick(String key);
    }

    public KeyboardAdapter(List<String> keys, OnKeyClickListener listener) {
        // The caller's list is kept by reference, not copied.
        this.keys = keys != null ? keys : new ArrayList<>();
        this.listener = listener;
    }

    public void updateKeys(List<String> newKeys) {
        // Clears and refills the same list object passed to the constructor, so the caller's list
        // changes as well.
        this.keys.clear();
        if (newKeys != null) {
            this.keys.addAll(newKeys);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public KeyboardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_keyboard, parent, false);
        return new KeyboardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull KeyboardViewHolder holder, int position) {
        String key = keys.get(position);
        holder.textLabel.setText(key);

        // The click is set on the label view, not on itemView, and reports the key string captured
        // at bind.
        holder.textLabel.setOnClickListener(v -> {
            if (listener != null) {
                listener.onKeyClick(key);
            }
        });
    }

    @Override
    public int getItemCount() {
        return keys.size();
    }

    static class KeyboardViewHolder extends RecyclerView.ViewHolder {
        TextView textLabel;

        KeyboardViewHolder(@NonNull View itemView) {
            super(itemView);
            textLabel = itemView.findViewById(R.id.textLabel);
        }
    }
}
