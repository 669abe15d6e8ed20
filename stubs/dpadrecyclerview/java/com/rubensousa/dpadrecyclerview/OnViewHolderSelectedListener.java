/*
 * Stand-in for com.rubensousa.dpadrecyclerview (served by no registry), written from the app's calls.
 * Told when DpadRecyclerView's selected position changes.
 */
package com.rubensousa.dpadrecyclerview;

import androidx.recyclerview.widget.RecyclerView;

public interface OnViewHolderSelectedListener {

    default void onViewHolderSelected(DpadRecyclerView parent, RecyclerView.ViewHolder child,
                                      int position, int subPosition) {
    }

    /** After the scroll that aligns the selected item has settled. */
    default void onViewHolderSelectedAndAligned(DpadRecyclerView parent, RecyclerView.ViewHolder child,
                                                int position, int subPosition) {
    }

    default void onViewHolderDeselected(DpadRecyclerView parent, RecyclerView.ViewHolder child) {
    }
}
