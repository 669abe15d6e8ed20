/*
 * Shows a group's filter options as RoFilterTab items with one selected position. Clicking an
 * option moves the highlight to it and reports it to a listener. The selection lives only in this
 * adapter's position field. The options' own flags are read once, at construction, and never
 * written back.
 */
package com.tv.rophimm.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tv.rophimm.R;
import com.tv.rophimm.model.FilterOption;
import com.tv.rophimm.view.RoFilterTab;

import java.util.List;

/**
 * Adapter for filter options
 * Uses RoFilterTab with selection tracking
 */
public class FilterOptionAdapter extends RecyclerView.Adapter<FilterOptionAdapter.ViewHolder> {

    /**
     * Must be non-null when the adapter is built, because the constructor scans it for the first
     * option flagged selected.
     */
    private final List<FilterOption> options;
    private final OnOptionSelectedListener listener;

    // Track selected position
    private int selectedPosition = 0;

    public interface OnOptionSelectedListener {
        void onOptionSelected(FilterOption option);

    }

    public FilterOptionAdapter(List<FilterOption> options, OnOptionSelectedListener listener) {
        this.options = options;
        this.listener = listener;

        // Find initially selected item
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).isSelected()) {
                selectedPosition = i;
                break;
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_filter_option, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FilterOption option = options.get(position);
        holder.selection.setText(option.getLabel());

        // Set selected state using RoFilterTab
        boolean isSelected = (position == selectedPosition);
        holder.selection.setSelection(isSelected);

        holder.selection.setOnClickListener(v -> {
            int oldPosition = selectedPosition;
            // Uses the holder's current adapter position rather than the position it was bound at,
            // which can be out of date after items move.
            selectedPosition = holder.getAdapterPosition();

            // Update UI
            notifyItemChanged(oldPosition);
            notifyItemChanged(selectedPosition);

            if (listener != null) {
                listener.onOptionSelected(option);
            }
        });

    }

    @Override
    public int getItemCount() {
        return options != null ? options.size() : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        RoFilterTab selection;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            selection = itemView.findViewById(R.id.selection);
        }
    }
}
