/*
 * Builds a di ImageLoader for a given Android Context.
 */
package com.tv.rophimm.di;

import android.content.Context;

public interface ImageLoaderProvider {
    ImageLoader createImageLoader(Context context);
}
