/*
 * A ConstraintLayout that sends incoming focus to a chosen child, named by the roDefaultFocusId
 * attribute, before falling back to the normal focus search.
 */
package com.tv.rophimm.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.tv.rophimm.R;

public class RoConstraintLayout extends ConstraintLayout {

    /**
     * -1 means no default child was set; it is also the fallback when the attribute is absent.
     */
    private int defaultFocusId = -1;

    public RoConstraintLayout(Context context) {
        this(context, null);
    }

    public RoConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme()
                .obtainStyledAttributes(attrs, R.styleable.RoConstraintLayout, 0, 0);
        try {
            defaultFocusId = a.getResourceId(R.styleable.RoConstraintLayout_roDefaultFocusId, -1);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction,
                                                  Rect previouslyFocusedRect) {
        // The default child is tried only when it exists and is visible. If it is missing, hidden
        // or refuses focus, the normal descendant search runs.
        if (defaultFocusId != -1) {
            View view = findViewById(defaultFocusId);
            if (view != null && view.getVisibility() == VISIBLE) {
                if (view.requestFocus(direction, previouslyFocusedRect)) {
                    return true;
                }
            }
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }
}
