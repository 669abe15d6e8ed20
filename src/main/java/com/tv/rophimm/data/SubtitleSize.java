/*
 * Six subtitle sizes, each with a scale factor relative to NORMAL's 1.0, from 0.5 up to 2.0.
 */
package com.tv.rophimm.data;

public enum SubtitleSize {
    VERY_SMALL(0.5f),
    SMALL(0.75f),
    NORMAL(1.0f),
    LARGE(1.25f),
    VERY_LARGE(1.5f),
    SUPER_LARGE(2.0f);

    private final float scale;
    SubtitleSize(float scale) {
        this.scale = scale;
    }
    public float getScale() {
        return scale;
    }
}
