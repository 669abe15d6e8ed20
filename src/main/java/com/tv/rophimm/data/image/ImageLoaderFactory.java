/*
 * Creates a data.image ImageLoader for a given Android Context.
 */
package com.tv.rophimm.data.image;

import android.content.Context;

public interface ImageLoaderFactory {
    ImageLoader create(Context context);
}
