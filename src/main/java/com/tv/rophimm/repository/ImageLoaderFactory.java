/*
 * Single-method contract that builds an ImageLoader from an Android Context.
 */
package com.tv.rophimm.repository;

import android.content.Context;

import com.tv.rophimm.data.image.ImageLoader;

/**
 * Factory tạo ImageLoader.
 */
public interface ImageLoaderFactory {
    ImageLoader create(Context ctx);
}
