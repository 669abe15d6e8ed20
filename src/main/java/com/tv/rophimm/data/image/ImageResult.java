/*
 * Immutable holder for the Bitmap given to its constructor, null included, stored without copying.
 */
package com.tv.rophimm.data.image;

import android.graphics.Bitmap;

public final class ImageResult {
    private final Bitmap bitmap;

    public ImageResult(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
