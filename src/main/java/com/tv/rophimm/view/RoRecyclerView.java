package com.tv.rophimm.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class RoRecyclerView extends RecyclerView {

    public RoRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        if (context == null) {
            throw new NullPointerException("Parameter specified as non-null is null: parameter context");
        }
        // With the view itself unfocusable, neither the list nor its items can take focus.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        setFocusable(false);
        setFocusableInTouchMode(false);
    }
}
