/*
 * Implements the method-free di ImageLoader by storing the context, disk cache and five part lists
 * it receives. It keeps the list references as given, so changes made through other holders of
 * those lists, such as the builder that created it, show up here. The final fields only fix which
 * list is held, and each list's contents remain mutable.
 */
package com.tv.rophimm.di;

import android.content.Context;

import java.util.List;

public class ImageLoaderImpl implements ImageLoader {
    private final Context context;
    private final Object diskCache;
    private final List<Object> interceptors;
    private final List<Object> keyers;
    private final List<Object> fetchers;
    private final List<Object> decoders;
    private final List<Object> encoders;

    public ImageLoaderImpl(Context context, Object diskCache, List<Object> interceptors, 
                          List<Object> keyers, List<Object> fetchers, List<Object> decoders, List<Object> encoders) {
        this.context = context;
        this.diskCache = diskCache;
        this.interceptors = interceptors;
        this.keyers = keyers;
        this.fetchers = fetchers;
        this.decoders = decoders;
        this.encoders = encoders;
    }
}
