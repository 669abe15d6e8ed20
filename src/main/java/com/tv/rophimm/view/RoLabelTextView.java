/*
 * Inherits all icon sizing from RoTextView. The only change is that focusability is cleared after
 * the parent has applied the layout's attributes.
 */
package com.tv.rophimm.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A label: a RoTextView that takes no focus, used for screen titles and messages.
 */
public class RoLabelTextView extends RoTextView {

    public RoLabelTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
    }
}
