/*
 * Focusable pill button inflated from view_icon_button_expand, with an icon and a label. Gaining
 * focus shows the label, adds 6 dp side padding and tints the icon black. Losing focus hides the
 * label, removes the padding and tints the icon white. Any listener passed to setOnClickListener
 * is wrapped, so each click first plays a short shrink-and-restore animation and then forwards to
 * that listener. Style attribute index 0 is the icon and index 1 is the label.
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
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tv.rophimm.R;
import com.tv.rophimm.data.RoStyleable;

/**
 * Custom TV IconButton for Ro Phim.
 * Shows its label and inverts the icon tint while focused.
 */
public class RoIconButton extends FrameLayout {

    private ImageView iconRounded;
    private TextView buttonExpanded;

    /**
     * The label from XML, written into the label view again on every focus gain.
     */
    @Nullable private String labelText;

    public RoIconButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, 0);

        View view = LayoutInflater
                .from(context)
                .inflate(R.layout.view_icon_button_expand, this, true);

        iconRounded = view.findViewById(R.id.iconRounded);
        buttonExpanded = view.findViewById(R.id.buttonExpanded);
        // 6 dp in pixels, truncated toward zero; density 1.5 gives 9 px, and density 1.33 gives
        // 7.98, which becomes 7.
        dp6 = (int) (context.getResources().getDisplayMetrics().density * 6);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Keeps focus on the button itself, so onFocusChanged here drives the label and tint.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

        /* ======================
         * READ ATTRS
         * ====================== */
        TypedArray a = context
                .getTheme()
                .obtainStyledAttributes(
                        attrs,
                        RoStyleable.RO_ICON_LABEL,
                        0,
                        0
                );

        try {
            Drawable icon = a.getDrawable(0);

            labelText = a.getString(1);

            // The label is written here only when an icon was given; onFocusChanged writes it
            // again on every focus gain regardless.
            if (icon != null) {
                iconRounded.setImageDrawable(icon);
                if(labelText != null){
                    buttonExpanded.setText(labelText);
                }
            }

        } finally {
            a.recycle();
        }
        setBackgroundResource(R.drawable.bg_state_white_white_15p_corners_50dp);
    }
    private int dp6;

    private int getDp6() {
        return dp6;
    }
    private void handleClickAnimation() {
        // Scale down to 0.95 then scale up to 1.0, total ~200ms
        setPivotX(getWidth() / 2f);
        setPivotY(getHeight() / 2f);
        clearAnimation();
        animate()
                .setDuration(100)
                .scaleX(0.95f)
                .scaleY(0.95f)
                .withEndAction(() -> animate()
                        .setDuration(100)
                        .scaleX(1f)
                        .scaleY(1f)
                        .start())
                .start();
    }

    @Override
    public void onFocusChanged(
            boolean gainFocus,
            int direction,
            Rect previouslyFocusedRect
    ) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        if (gainFocus) {

            // Show label
            if (buttonExpanded != null) {
                buttonExpanded.setVisibility(VISIBLE);
                if(labelText != null){
                    buttonExpanded.setText(labelText);
                }
            }
            // Adds side padding only while focused, so the expanded label gets room on both sides.
            setPadding(getDp6(), 0, getDp6(), 0);
        } else {

            // Hide label
            if (buttonExpanded != null) {
                buttonExpanded.setVisibility(GONE);
            }
            setPadding(0, 0, 0, 0);

        }
        // ===== TINT LOGIC =====
        if (iconRounded != null) {
            // The tint is reapplied on every focus change: black on the focused white background,
            // white otherwise.
            iconRounded.setImageTintList(
                    ColorStateList.valueOf(
                            gainFocus ? Color.BLACK : Color.WHITE
                    )
            );
        }

    }

    private View.OnClickListener realClickListener;
    /**
     * A single wrapper is reused for every listener; it runs the animation before calling whatever
     * realClickListener currently holds.
     */
    private final View.OnClickListener clickListenerWrapper = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleClickAnimation();
            if (realClickListener != null) {
                realClickListener.onClick(v);
            }
        }
    };

    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        // Passing null clears both the stored listener and the view's listener, so clicks then do
        // nothing and play no animation.
        if(l == null){
            realClickListener = null;
            super.setOnClickListener(null);
        }
        else {
            realClickListener = l;
            super.setOnClickListener(clickListenerWrapper);
        }

    }
}
