/*
 * Interface without methods in the di package, separate from the data.image ImageLoader that
 * declares load and prefetch.
 */
package com.tv.rophimm.di;

public interface ImageLoader {
}
