/*
 * Draws a rounded, stroke-only white frame by installing a MaterialShapeDrawable as the view's
 * background once, in the constructor. The view does no drawing of its own beyond that background.
 */
package com.tv.rophimm.view.dpad;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.material.shape.AbsoluteCornerSize;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.tv.rophimm.R;

/**
 * Stroke-only rounded outline used as a selection frame.
 */
public class SelectionOverlayView extends View {

    public SelectionOverlayView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, 0);
        if (context == null) {
            return;
        }
        // Corner radius in pixels, read from the dimension resource; the offset variant truncates
        // any fraction.
        int radius = getResources().getDimensionPixelOffset(R.dimen.dp_12);
        ShapeAppearanceModel shape = new ShapeAppearanceModel.Builder()
                .setAllCornerSizes(new AbsoluteCornerSize(radius))
                .build();
        MaterialShapeDrawable drawable = new MaterialShapeDrawable(shape);
        drawable.setStrokeColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorWhite)));
        drawable.setFillColor(ColorStateList.valueOf(Color.TRANSPARENT));
        // Stroke width is 2dp converted to pixels, e.g. 4px at density 2.0. The transparent fill
        // above means only the outline shows.
        drawable.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
        drawable.invalidateSelf();
        setBackground(drawable);
    }
}
