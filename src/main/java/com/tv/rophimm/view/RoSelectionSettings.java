/*
 * A focusable settings row with a label, an optional colored tag strip, and a tick shown when
 * selected. The constructor reads its options from RoStyleable.RO_SELECTION. Text and icon color
 * depend on focus together with colorNormal, which setState switches between white when selected
 * and gray otherwise.
 */
package com.tv.rophimm.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.tv.rophimm.R;
import com.tv.rophimm.data.RoStyleable;

public class RoSelectionSettings extends FrameLayout {

    private boolean isSelectedState;
    private final RoTextView textView;
    /**
     * Both colors hold resource ids, which are resolved through the context each time they are
     * applied.
     */
    private final int colorFocused = R.color.colorBlack;
    private int colorNormal = R.color.colorTextGray;

    public RoSelectionSettings(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_selection_settings, this, true);
        textView = findViewById(R.id.textView);
        final View colorTagView = findViewById(R.id.view);

        textView.setSingleLine(true);
        textView.setMaxLines(1);
        textView.setEllipsize(null);

        setFocusable(true);
        setFocusableInTouchMode(true);
        // The row itself takes focus instead of its text and tag views.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        setMinimumWidth(getResources().getDimensionPixelSize(R.dimen.dp_200));
        setBackgroundResource(R.drawable.bg_state_white_white_15p_corners_12dp);

        final TypedArray ta = context.getTheme()
                .obtainStyledAttributes(attrs, RoStyleable.RO_SELECTION, 0, 0);
        try {
            // Attribute indices follow RO_SELECTION: 3 is the text, 1 the selected flag, 0 the tag
            // color and 2 the alignment. Missing text becomes an empty string.
            final String text = ta.getString(3);
            isSelectedState = ta.getBoolean(1, false);
            final int tagColor = ta.getColor(0, Color.TRANSPARENT);
            final int alignment = ta.getInt(2, 0);

            textView.setText(text == null ? "" : text);

            // Alignment 1 left-aligns the text across the full width. The cast requires the text
            // view's layout params to be FrameLayout params.
            if (alignment == 1) {
                textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                LayoutParams lp = (LayoutParams) textView.getLayoutParams();
                lp.width = LayoutParams.MATCH_PARENT;
                textView.setLayoutParams(lp);
            }

            // A transparent or absent tag color skips this block entirely. With a color, the left
            // padding is doubled to clear the strip: alignment 1 gives 2 x dp_24 on the left and
            // dp_24 on the right, otherwise 2 x dp_10 and dp_10.
            if (tagColor != Color.TRANSPARENT) {
                colorTagView.setVisibility(View.VISIBLE);
                colorTagView.setBackgroundTintList(ColorStateList.valueOf(tagColor));
                int padding = alignment == 1 ? getResources().getDimensionPixelSize(R.dimen.dp_24)
                        : getResources().getDimensionPixelSize(R.dimen.dp_10);
                textView.setPadding(padding * 2, 0, padding, 0);
            }

            setState(isSelectedState);
            // colorNormal is read at the moment focus changes, so a later setState takes effect on
            // the next focus move too.
            setOnFocusChangeListener((v, hasFocus) -> {
                final int colorRes = hasFocus ? colorFocused : colorNormal;
                textView.setTextColor(context.getColor(colorRes));

                if (!hasFocus) {
                    textView.setCompoundDrawableTintList(
                            ColorStateList.valueOf(context.getColor(colorNormal))
                    );
                } else {
                    textView.setCompoundDrawableTintList(
                            ColorStateList.valueOf(context.getColor(colorFocused))
                    );
                }
            });
        } finally {
            // Recycled in finally so the styled attributes are released even if reading them
            // throws.
            ta.recycle();
        }
    }

    /**
     * Sets or clears the tick icon and picks colorNormal, then repaints straight away using the
     * current focus, so the row updates without waiting for a focus change.
     */
    public void setState(boolean isSelected) {
        isSelectedState = isSelected;
        if (isSelectedState) {
            textView.setIconEnd(R.drawable.ic_tick);
            colorNormal = R.color.colorWhite;
        } else {
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            colorNormal = R.color.colorTextGray;
        }
        textView.setTextColor(
                getContext().getColor(isFocused() ? colorFocused : colorNormal)
        );
        textView.setCompoundDrawableTintList(
                ColorStateList.valueOf(getContext().getColor(isFocused() ? colorFocused : colorNormal))
        );
    }

    public void setText(String text) {
        textView.setText(text);
    }
}
