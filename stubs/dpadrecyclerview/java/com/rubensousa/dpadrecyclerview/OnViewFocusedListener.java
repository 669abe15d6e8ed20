/*
 * Stand-in for com.rubensousa.dpadrecyclerview (served by no registry), written from the app's calls.
 * Told whenever a view inside one of DpadRecyclerView's items gains focus.
 */
package com.rubensousa.dpadrecyclerview;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public interface OnViewFocusedListener {

    void onViewFocused(RecyclerView.ViewHolder parent, View child);
}
