/*
 * Asynchronous loading contract: load returns a Future of an ImageResult, and prefetch returns an
 * untyped Future.
 */
package com.tv.rophimm.data.image;

import java.util.concurrent.Future;

public interface ImageLoader {
    Future<ImageResult> load(ImageRequest request);
    Future<?> prefetch(ImageRequest request);
}
