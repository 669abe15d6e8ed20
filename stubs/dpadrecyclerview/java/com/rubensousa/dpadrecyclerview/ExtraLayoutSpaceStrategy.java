/*
 * Stand-in for com.rubensousa.dpadrecyclerview (served by no registry), written from the app's calls.
 * Extra pixels that DpadRecyclerView lays out beyond its start and end.
 */
package com.rubensousa.dpadrecyclerview;

import androidx.recyclerview.widget.RecyclerView;

public interface ExtraLayoutSpaceStrategy {

    default int calculateStartExtraLayoutSpace(RecyclerView.State state) {
        return 0;
    }

    default int calculateEndExtraLayoutSpace(RecyclerView.State state) {
        return 0;
    }
}
