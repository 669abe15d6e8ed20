/*
 * Focusable filter tab wrapping one RoTextView. The tab itself takes focus because descendants are
 * blocked. It repaints the label as black on a white tint while focused, white with a tick icon
 * when selected, and gray otherwise. setSelection and onFocusChanged share the isSelected flag, so
 * each one applies the other's rule when it runs. The XML attributes roTitleTab and roTabSelected
 * give the initial text and selection.
 */
package com.tv.rophimm.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tv.rophimm.R;

/**
 * Widget Tab cho bộ lọc.
 * Hỗ trợ trạng thái Selected (Icon) và Focus (Đảo màu).
 */
public class RoFilterTab extends FrameLayout {

    private RoTextView roTextView;
    /**
     * Read by onFocusChanged so that losing focus restores the colour matching the current
     * selection.
     */
    private boolean isSelected = false;

    public RoFilterTab(@NonNull Context context) {
        super(context);
        init(context, null);
    }

    public RoFilterTab(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RoFilterTab(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(@NonNull Context context, @Nullable AttributeSet attrs) {
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Keeps focus on the tab, so the focus colours are driven by this view's onFocusChanged
        // and not by the child.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        roTextView = new RoTextView(context, null);
        // RoTextView cần gravity center để text nằm giữa khi padding
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        roTextView.setLayoutParams(layoutParams);

        // Thêm padding để đẹp hơn
        int paddingH = getResources().getDimensionPixelSize(R.dimen.dp_24);
        int paddingV = getResources().getDimensionPixelSize(R.dimen.dp_12);
        roTextView.setPadding(paddingH, paddingV, paddingH, paddingV);

        // Style mặc định: sp_20
        float density = getResources().getDisplayMetrics().scaledDensity;
        // setTextSize(float) takes sp, so the pixel dimension is divided by scaledDensity. For
        // example, 40 px at scaledDensity 2 becomes 20 sp, which renders back as 40 px.
        float textSize = getResources().getDimension(R.dimen.sp_20) / density;
        roTextView.setTextSize(textSize);
        roTextView.setTypeface(null, Typeface.BOLD);
        roTextView.setGravity(Gravity.CENTER);
        
        // Set background mặc định
        setBackgroundResource(R.drawable.bg_state_white30_white);

        addView(roTextView);

        // Custom attrs
        if (attrs != null) {
            // TypedArray indices follow this array's order: 0 is the title and 1 is the selected
            // flag.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, 
                new int[]{R.attr.roTitleTab, R.attr.roTabSelected});
            try {
                String text = typedArray.getString(0);
                if (text != null) {
                    roTextView.setText(text);
                }
                boolean selected = typedArray.getBoolean(1, false);
                setSelection(selected);
            } finally {
                typedArray.recycle();
            }
        } else {
            // Without attributes the tab starts unselected, with gray text and no tick.
            setSelection(false);
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, @Nullable Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        
        Context context = getContext();
        if (gainFocus) {
            // Khi focus: chữ đen, background trắng
            roTextView.setTextColor(context.getColor(R.color.colorBlack));
            roTextView.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        } else {
            // Khi mất focus: trả về trạng thái selected / normal, bỏ tint
            int textColor = isSelected ? R.color.colorWhite : R.color.colorTextGray;
            roTextView.setTextColor(context.getColor(textColor));
            roTextView.setBackgroundTintList(null);
        }
    }

    public void setSelection(boolean selected) {
        isSelected = selected;
        Context context = getContext();
        
        // Cập nhật màu chữ
        if (isFocused()) {
            // Nếu đang focus thì giữ màu đen
            roTextView.setTextColor(context.getColor(R.color.colorBlack));
        } else {
            int textColor = isSelected ? R.color.colorWhite : R.color.colorTextGray;
            roTextView.setTextColor(context.getColor(textColor));
        }

        // Cập nhật icon tick
        if (isSelected) {
            // Places the tick at the text's end, with a dp_8 gap between the text and the icon.
            roTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_tick, 0);
            roTextView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.dp_8));
        } else {
            roTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    public void setText(String text) {
        // Guards calls that arrive before init has created the text view.
        if (roTextView != null) {
            roTextView.setText(text);
        }
    }
}
