/*
 * A RoButton variant that shows an ic_checked drawable at the end only while focused, keeping any
 * start drawable in place.
 */
package com.tv.rophimm.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.tv.rophimm.R;

public class RoButtonCheckable extends RoButton {

    public RoButtonCheckable(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A drawable size of zero or less means none was configured, so 16 dp is used as the
        // default.
        if (getDrawableSize() <= 0) {
            setDrawableSize(getResources().getDimensionPixelSize(R.dimen.dp_16));
        }
        setEndDrawable(getContext().getDrawable(R.drawable.ic_checked));
        final Drawable endDrawable = getEndDrawable();
        if (endDrawable != null) {
            // Bounds are set by hand because setCompoundDrawables draws each drawable at the
            // bounds it already has, not its intrinsic size.
            endDrawable.setBounds(0, 0, getDrawableSize(), getDrawableSize());
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction,
                                  Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus) {
            // Passing null for the end slot hides the check mark without dropping the start
            // drawable.
            setCompoundDrawables(getStartDrawable(), null, getEndDrawable(), null);
        } else {
            setCompoundDrawables(getStartDrawable(), null, null, null);
        }
    }
}
