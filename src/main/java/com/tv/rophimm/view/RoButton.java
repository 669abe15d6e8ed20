/*
 * A focusable text button for D-pad use that can optionally grow when focused. The scaleOnFocus
 * flag comes from RoStyleable.RO_BUTTON attributes, defaults to off, and is fixed at construction.
 * Clicks go through a proxy that logs the view's id and focus state, then calls the listener set
 * last.
 */
package com.tv.rophimm.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;

import com.tv.rophimm.data.RoStyleable;

public class RoButton extends RoTextView {

    private final OnClickListener proxyClickListener;
    private OnClickListener realClickListener;

    private final boolean scaleOnFocus;

    public RoButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setFocusable(true);
        // Being focusable in touch mode means a touch also gives focus, which triggers the same
        // focus styling as D-pad navigation.
        setFocusableInTouchMode(true);
        setClickable(true);
        setIncludeFontPadding(false);

        TypedArray a =
                context.getTheme().obtainStyledAttributes(attrs, RoStyleable.RO_BUTTON, 0, 0);
        try {
            // 0 = scaleOnFocus
            this.scaleOnFocus = a.getBoolean(0, false);
        } finally {
            a.recycle();
        }

        proxyClickListener = v -> {
            Log.d("RoButton", "onClick: " + v.getId() + " isFocusable=" + v.isFocusable()
                    + " hasFocus=" + v.hasFocus());
            if (realClickListener != null) {
                realClickListener.onClick(v);
            }
        };
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction,
                                  Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (scaleOnFocus) {
            // Scales to 110% around the centre over 300 ms on focus and back to 100% on blur. The
            // pivot is recomputed from the current size each time, so a resized button still
            // scales from its centre.
            float scale = gainFocus ? 1.1f : 1f;
            setPivotX(getWidth() / 2f);
            setPivotY(getHeight() / 2f);
            animate()
                    .setDuration(300)
                    .scaleX(scale)
                    .scaleY(scale);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Null clears both listeners; otherwise the framework always holds the same proxy object.
        if (l == null) {
            realClickListener = null;
            super.setOnClickListener(null);
        } else {
            realClickListener = l;
            super.setOnClickListener(proxyClickListener);
        }
    }
}
