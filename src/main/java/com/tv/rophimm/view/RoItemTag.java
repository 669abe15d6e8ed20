/*
 * Shows up to three text tags side by side in one row and makes the visible ones look like a
 * single joined strip. setTags decides which tags are visible from their strings.
 * updateTagBackgrounds then walks the visible children in layout order, fills each in its own
 * color, and rounds only the outer top corners of the row.
 */
package com.tv.rophimm.view;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tv.rophimm.R;

import java.util.ArrayList;
import java.util.List;

public class RoItemTag extends LinearLayout {

    private final TextView textTagLT;
    private final TextView textTagPD;
    private final TextView textTagTM;

    public RoItemTag(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (context == null)
            throw new IllegalArgumentException("context");

        LayoutInflater.from(context).inflate(R.layout.view_multi_tag, this, true);

        textTagLT = findViewById(R.id.textTagLT);
        textTagPD = findViewById(R.id.textTagPD);
        textTagTM = findViewById(R.id.textTagTM);

        setLayoutParams(new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                getResources().getDimensionPixelSize(R.dimen.dp_25)
        ));
        setOrientation(HORIZONTAL);

        setFocusable(false);
        setFocusableInTouchMode(false);
        // The layout editor never calls setTags, so backgrounds are painted here for the preview.
        // At runtime they appear only after setTags or a direct updateTagBackgrounds call.
        if (isInEditMode()) {
            updateTagBackgrounds();
        }
    }

    private float getDp8() {
        return getResources().getDimension(R.dimen.dp_8);
    }

    /**
     * Maps a tag id to its fill color: textTagLT is blue and textTagTM is green. Any other id,
     * textTagPD included, falls back to white.
     */
    private int getColorForViewId(int viewId) {
        if (viewId == R.id.textTagLT)
            return getResources().getColor(R.color.colorTagBlue, getContext().getTheme());
        if (viewId == R.id.textTagTM)
            return getResources().getColor(R.color.colorTagGreen, getContext().getTheme());
        return getResources().getColor(R.color.colorWhite, getContext().getTheme());
    }

    /**
     * Only VISIBLE children take part, and GONE or INVISIBLE ones keep whatever background they
     * had. The eight radii are x/y pairs for the top-left, top-right, bottom-right and bottom-left
     * corners, so the bottom corners are always square.
     */
    public void updateTagBackgrounds() {
        final List<View> visibleViews = new ArrayList<>();

        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE) {
                visibleViews.add(child);
            }
        }

        // A lone tag gets both top corners rounded by dp_8. With no visible tag, nothing is
        // changed.
        if (visibleViews.size() == 1) {
            final View view = visibleViews.get(0);
            final float[] radii = new float[]{
                    getDp8(), getDp8(), getDp8(), getDp8(),
                    0f, 0f, 0f, 0f
            };
            final RoundRectShape shape = new RoundRectShape(radii, null, null);
            final ShapeDrawable background = new ShapeDrawable(shape);
            background.getPaint().setColor(getColorForViewId(view.getId()));
            view.setBackground(background);

        } else if (visibleViews.size() > 1) {
            // Giao diện bo góc cho tag đầu tiên
            final View firstActive = visibleViews.get(0);
            // With two or three tags, the first rounds only its top-left corner and the last only
            // its top-right corner.
            final float[] radiiFirst = new float[]{
                    getDp8(), getDp8(), 0f, 0f,
                    0f, 0f, 0f, 0f
            };
            final RoundRectShape shapeFirst = new RoundRectShape(radiiFirst, null, null);
            final ShapeDrawable backgroundFirst = new ShapeDrawable(shapeFirst);
            backgroundFirst.getPaint().setColor(getColorForViewId(firstActive.getId()));
            firstActive.setBackground(backgroundFirst);

            // Nền chữ nhật cho tag ở giữa (nếu có)
            if (visibleViews.size() == 3) {
                // A middle tag exists only when all three are visible, and it gets a plain
                // rectangle. With two tags, index 1 is also the last one and is handled below.
                final View secondActive = visibleViews.get(1);
                final RectShape shapeSecond = new RectShape();
                final ShapeDrawable backgroundSecond = new ShapeDrawable(shapeSecond);
                backgroundSecond.getPaint().setColor(getColorForViewId(secondActive.getId()));
                secondActive.setBackground(backgroundSecond);
            }

            // Giao diện bo góc cho tag cuối cùng
            final View lastActive = visibleViews.get(visibleViews.size() - 1);
            final float[] radiiLast = new float[]{
                    0f, 0f, getDp8(), getDp8(),
                    0f, 0f, 0f, 0f
            };
            final RoundRectShape shapeLast = new RoundRectShape(radiiLast, null, null);
            final ShapeDrawable backgroundLast = new ShapeDrawable(shapeLast);
            backgroundLast.getPaint().setColor(getColorForViewId(lastActive.getId()));
            lastActive.setBackground(backgroundLast);
        }
    }

    public void setTags(String tagLT, String tagTM, String tagPD) {
        // A null or blank string hides its tag. For example, "  " sets GONE yet still stores the
        // spaces as text, while null stores an empty string.
        textTagLT.setVisibility(isNullOrBlank(tagLT) ? GONE : VISIBLE);
        textTagLT.setText(tagLT == null ? "" : tagLT);

        textTagTM.setVisibility(isNullOrBlank(tagTM) ? GONE : VISIBLE);
        textTagTM.setText(tagTM == null ? "" : tagTM);

        textTagPD.setVisibility(isNullOrBlank(tagPD) ? GONE : VISIBLE);
        textTagPD.setText(tagPD == null ? "" : tagPD);

        // Visibility must be settled before this call, because the corner shapes depend on which
        // tags end up visible.
        updateTagBackgrounds();
    }

    private static boolean isNullOrBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
