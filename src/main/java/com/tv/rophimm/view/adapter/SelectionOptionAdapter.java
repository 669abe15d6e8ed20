/*
 * Backs a list of text options in which one row at a time is shown as selected. setOptions
 * replaces the labels, and setSelectedIndex moves the highlight by redrawing only the two rows
 * involved. A click on a row selects it and then reports its position to the listener.
 */
package com.tv.rophimm.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tv.rophimm.R;
import com.tv.rophimm.view.RoSelectionSettings;

import java.util.ArrayList;
import java.util.List;

public class SelectionOptionAdapter extends RecyclerView.Adapter<SelectionOptionAdapter.ViewHolder> {

    public interface OnOptionSelectedListener {
        void onOptionSelected(int index);
    }

    private final List<String> labels = new ArrayList<>();
    /**
     * Starts at 0 and can hold an index outside labels, but only an index inside the range is
     * drawn as selected.
     */
    private int selectedIndex = 0;
    private final OnOptionSelectedListener listener;

    public SelectionOptionAdapter(OnOptionSelectedListener listener) {
        this.listener = listener;
    }

    public void setOptions(List<String> options) {
        labels.clear();
        labels.addAll(options);
        // Keeps the selection inside the new list. With index 4 and three labels it becomes min(4,
        // 2) = 2, and an empty list gives 0.
        selectedIndex = Math.min(selectedIndex, Math.max(0, labels.size() - 1));
        notifyDataSetChanged();
    }

    public void setSelectedIndex(int index) {
        // Selecting the current index again returns at once and redraws nothing.
        if(this.selectedIndex == index) return;

        int old = this.selectedIndex;
        this.selectedIndex = index;
        // The bounds checks allow -1 or an index past the end to be stored without notifying a row
        // that does not exist.
        if (old >= 0 && old < labels.size()) {
            notifyItemChanged(old);
        }
        if (index >= 0 && index < labels.size()) {
            notifyItemChanged(index);
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_subtitle_language_hoz, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        RoSelectionSettings roSubtitle = holder.roSubtitle;
        roSubtitle.setText(labels.get(position));
        roSubtitle.setState(position == selectedIndex);
        // The click captures the position at bind time. It moves the highlight first and only then
        // calls the listener, which may be null.
        roSubtitle.setOnClickListener(view -> {
            setSelectedIndex(position);
            if (listener != null) {
                listener.onOptionSelected(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return labels.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final RoSelectionSettings roSubtitle;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            roSubtitle = itemView.findViewById(R.id.roSubtitle);
        }
    }
}
