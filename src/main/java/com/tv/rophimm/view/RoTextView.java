/*
 * Reads four attributes from RoStyleable.RO_TEXT_VIEW by index at construction and keeps the start
 * and end drawables in fields. Every setter except setEndDrawable re-runs applyDrawables, which
 * sizes both drawables and pushes them as compound drawables in one call.
 */
package com.tv.rophimm.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.tv.rophimm.data.RoStyleable;

/**
 * TextView with start/end icons drawn at one size (roIconSize) and spaced by roIconPadding.
 */
public class RoTextView extends AppCompatTextView {
    private Drawable startDrawable;
    private Drawable endDrawable;
    /**
     * In pixels; 0 means each drawable keeps its intrinsic size.
     */
    private int drawableSize;

    public RoTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // The indices read below are positions in RO_TEXT_VIEW, not attribute ids, so reordering
        // that array changes which value each read gets.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, RoStyleable.RO_TEXT_VIEW, 0, 0);
        try {
            // 0 = iconEnd, 1 = iconPadding, 2 = iconSize, 3 = iconStart (4 = iconTop and 5 = ifEmpty:
            // no layout sets them)
            drawableSize = a.getDimensionPixelSize(2, 0);
            // Padding is set only when the layout gives it, so otherwise the TextView keeps its
            // own value from the style.
            if (a.hasValue(1)) {
                setCompoundDrawablePadding(a.getDimensionPixelSize(1, 0));
            }
            startDrawable = a.getDrawable(3);
            endDrawable = a.getDrawable(0);
        } finally {
            // The TypedArray is recycled even if one of the reads throws.
            a.recycle();
        }
        applyDrawables();
    }

    public void setIconStart(int drawableRes) {
        // Resource 0 clears the icon; setIconEnd treats 0 the same way.
        setIconStart(drawableRes == 0 ? null : getContext().getDrawable(drawableRes));
    }

    public void setIconStart(@Nullable Drawable drawable) {
        startDrawable = drawable;
        applyDrawables();
    }

    public void setIconEnd(int drawableRes) {
        endDrawable = drawableRes == 0 ? null : getContext().getDrawable(drawableRes);
        applyDrawables();
    }

    public int getDrawableSize() {
        return drawableSize;
    }

    public void setDrawableSize(int px) {
        drawableSize = px;
        applyDrawables();
    }

    @Nullable
    public Drawable getStartDrawable() {
        return startDrawable;
    }

    @Nullable
    public Drawable getEndDrawable() {
        return endDrawable;
    }

    /** Keeps the end icon without showing it; a subclass decides when it is drawn. */
    public void setEndDrawable(@Nullable Drawable drawable) {
        endDrawable = drawable;
    }

    private void applyDrawables() {
        for (Drawable d : new Drawable[]{startDrawable, endDrawable}) {
            if (d == null) continue;
            // With drawableSize 48 both icons get 48 by 48 bounds. With 0, a 24 by 32 icon keeps
            // 24 by 32. A drawable with no intrinsic size reports -1, which the clamp turns into
            // 0.
            int w = drawableSize > 0 ? drawableSize : d.getIntrinsicWidth();
            int h = drawableSize > 0 ? drawableSize : d.getIntrinsicHeight();
            d.setBounds(0, 0, Math.max(w, 0), Math.max(h, 0));
        }
        // setCompoundDrawables uses the bounds set just above, and the top and bottom slots are
        // always cleared.
        setCompoundDrawables(startDrawable, null, endDrawable, null);
    }
}
