/*
 * Shows each filter group as a row holding a horizontal list of its options. A pick in any group
 * is passed to one shared listener. The group list is used as given, and each bind builds a new
 * option adapter for its row.
 */
package com.tv.rophimm.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tv.rophimm.R;
import com.tv.rophimm.model.FilterGroup;

import java.util.List;

public class FilterGroupAdapter extends RecyclerView.Adapter<FilterGroupAdapter.ViewHolder> {

    /**
     * Held by reference and may be null. When it is null the adapter shows no rows.
     */
    private final List<FilterGroup> groups;
    private final FilterOptionAdapter.OnOptionSelectedListener listener;

    public FilterGroupAdapter(List<FilterGroup> groups, FilterOptionAdapter.OnOptionSelectedListener listener) {
        this.groups = groups;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_filter_group, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FilterGroup group = groups.get(position);

        // Setup nested adapter for options within this group
        FilterOptionAdapter optionAdapter = new FilterOptionAdapter(
                group.getOptions(),
                option -> {
                    if (listener != null) {
                        listener.onOptionSelected(option);
                    }
                }
        );

        // The layout manager is created only once per holder. Recycled holders keep theirs and
        // only swap the adapter.
        if (holder.recyclerFilterOption.getLayoutManager() == null) {
            holder.recyclerFilterOption.setLayoutManager(
                    new LinearLayoutManager(
                            holder.itemView.getContext(),
                            LinearLayoutManager.HORIZONTAL,
                            false
                    )
            );
        }
        holder.recyclerFilterOption.setAdapter(optionAdapter);
    }

    @Override
    public int getItemCount() {
        return groups != null ? groups.size() : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        RecyclerView recyclerFilterOption;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            recyclerFilterOption = itemView.findViewById(R.id.recyclerFilterOption);
        }
    }
}
