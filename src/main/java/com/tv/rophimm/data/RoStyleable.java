package com.tv.rophimm.data;

import com.tv.rophimm.R;

/**
 * Styleable attribute arrays.
 */
public final class RoStyleable {

    /** Tab indicator style. */
    public static final int[] RO_TAB = {R.attr.roTabPosition, R.attr.roTabSelected, R.attr.roTitleTab};

    /** Selection card style. */
    public static final int[] RO_SELECTION = {R.attr.roColorTag, R.attr.roSelectionSelected, R.attr.roTextAlign, R.attr.roTitleSelection};

    /** title with a label and icon style. */
    public static final int[] RO_TITLE = new int[] {R.attr.roTitle, R.attr.roTitleIcon};

    /** Back button style. */
    public static final int[] RO_BACK_BUTTON = new int[] {R.attr.roTitle, R.attr.roTitleIcon};

    /** default focus style. */
    public static final int[] RO_DEFAULT_FOCUS = new int[] {R.attr.roDefaultFocusId};

    /** enableZoom setting style. */
    public static final int[] RO_BUTTON = new int[] {R.attr.roEnableZoom};

    /** primary Secondary title style. */
    public static final int[] RO_PRIMARY_SECONDARY_TITLE = new int[] {R.attr.roPrimaryTitle, R.attr.roSecondaryTitle};

    /** label and icon. */
    public static final int[] RO_ICON_LABEL = new int[] {R.attr.roIcon, R.attr.roLabel};

    /** animator style. */
    public static final int[] RO_ANIM = new int[] {
            R.attr.animDelay,
            R.attr.animDistance,
            R.attr.animDuration,
            R.attr.animInterpolator,
            R.attr.circleMargin,
            R.attr.circleRadius,
    };

    /**
     * TextView compound drawable style
     */
    public static final int[] RO_TEXT_VIEW = new int[] {
            R.attr.roIconEnd,
            R.attr.roIconPadding,
            R.attr.roIconSize,
            R.attr.roIconStart,
            R.attr.roIconTop,
            R.attr.roIfEmpty
    };

    /**
     * The private constructor stops instantiation, since the class only holds static attribute
     * arrays. The arrays are public and mutable, so writing to an element changes it for every
     * reader. RO_TITLE and RO_BACK_BUTTON list the same two attributes in the same order.
     */
    private RoStyleable() {}

}
