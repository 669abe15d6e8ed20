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
        // 393216 is FOCUS_BLOCK_DESCENDANTS. With the view itself unfocusable, neither the list
        // nor its items can take focus.
        setDescendantFocusability(393216);
        setFocusable(false);
        setFocusableInTouchMode(false);
    }
}
