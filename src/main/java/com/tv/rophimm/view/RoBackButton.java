/*
 * A back button built from an inflated icon and title, which takes D-pad focus as one unit. The
 * constructor reads the title and optional start icon from RoStyleable.RO_BACK_BUTTON attributes,
 * and onFocusChanged restyles the icon. setOnClickListener routes clicks through a fixed proxy
 * that forwards to the listener set last.
 */
package com.tv.rophimm.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tv.rophimm.R;
import com.tv.rophimm.data.RoStyleable;

public final class RoBackButton extends FrameLayout {

    private final ImageView iconBack;
    private final RoTextView textTitle;

    private final OnClickListener proxyClickListener;
    private OnClickListener realClickListener;

    public RoBackButton(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        // attachToRoot is true, so the layout's views become children of this FrameLayout and can
        // be found by id right after.
        LayoutInflater.from(context).inflate(R.layout.view_button_back, this, true);

        iconBack = findViewById(R.id.iconBack);
        textTitle = findViewById(R.id.textTitle);

        // The proxy reads realClickListener at click time, so the listener held by the framework
        // never changes, only its target.
        proxyClickListener = v -> {
            if (realClickListener != null) {
                realClickListener.onClick(v);
            }
        };

        setFocusable(true);
        setFocusableInTouchMode(true);
        // Children cannot take focus, so focus and clicks land on this frame and onFocusChanged
        // sees every change.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

        TypedArray a =
                context.getTheme().obtainStyledAttributes(attrs, RoStyleable.RO_BACK_BUTTON, 0, 0);
        try {
            // 0 = title, 1 = start icon
            String title = a.getString(0);
            Drawable startIcon = a.getDrawable(1);
            if (startIcon != null) {
                textTitle.setIconStart(startIcon);
            }
            textTitle.setText(title);
        } finally {
            a.recycle();
        }
    }

    @Override
    public void onFocusChanged(boolean gainFocus, int direction,
                               Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // When focused, the icon gets the solid background and a black tint; when unfocused, the
        // other background and a white tint, so the icon contrasts in both states.
        iconBack.setBackgroundResource(
                gainFocus ? R.drawable.bg_solid_white_corners_50dp :
                        R.drawable.bg_solid_white_15p_corners_50dp);

        iconBack.setImageTintList(ColorStateList.valueOf(
                gainFocus ? Color.BLACK : Color.WHITE
        ));
    }

    public final void setIcon(int iconResId) {
        iconBack.setImageResource(iconResId);
    }

    public final void setTitle(String text) {
        textTitle.setText(text);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Passing null clears both the stored listener and the framework listener rather than
        // leaving the proxy in place.
        if (l == null) {
            realClickListener = null;
            super.setOnClickListener(null);
        } else {
            realClickListener = l;
            super.setOnClickListener(proxyClickListener);
        }
    }
}
