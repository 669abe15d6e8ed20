/*
 * FrameLayout that, when focus enters it, first offers focus to a child named by roDefaultFocusId
 * in XML, read through the RoConstraintLayout styleable, and otherwise uses normal descendant
 * search.
 */
package com.tv.rophimm.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.tv.rophimm.R;

public class RoFrameLayout extends FrameLayout {

    /**
     * Holds -1 when no default child is configured.
     */
    private final int focusViewId;

    public RoFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a =
                context.getTheme().obtainStyledAttributes(attrs, R.styleable.RoConstraintLayout, 0, 0);

        try {
            focusViewId = a.getResourceId(R.styleable.RoConstraintLayout_roDefaultFocusId, -1);
        } finally {
            a.recycle();
        }
    }

    @Override
    public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {

        // Nếu XML có chỉ định focus view
        if (focusViewId != -1) {

            // The default child must exist, be visible and accept focus; if it is hidden, for
            // example, the standard search runs instead.
            View view = findViewById(focusViewId);

            if (view != null
                    && view.getVisibility() == View.VISIBLE
                    && view.requestFocus(direction, previouslyFocusedRect)) {

                return true;
            }
        }

        // fallback mặc định
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }
}
