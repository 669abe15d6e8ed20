/*
 * Fluent builder that collects an optional disk cache and five ordered lists of loader parts, then
 * passes them all to ImageLoaderImpl. Each add call appends one Object and returns the builder so
 * calls chain; duplicates and nulls are kept in call order. build passes the list objects
 * themselves, not copies, so add calls made after build also change the lists held by the built
 * loader, and two builds from one builder share the same lists.
 */
package com.tv.rophimm.di;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ImageLoaderBuilder {
    private Context context;
    /**
     * Stays null unless setDiskCache is called, and build passes that null on unchanged.
     */
    private Object diskCache;
    private List<Object> interceptors;
    private List<Object> keyers;
    private List<Object> fetchers;
    private List<Object> decoders;
    private List<Object> encoders;

    public ImageLoaderBuilder(Context context) {
        // Keeps the application context rather than the caller's, so holding the builder or its
        // loader does not pin an Activity; a null context throws NullPointerException here.
        this.context = context.getApplicationContext();
        this.interceptors = new ArrayList<>();
        this.keyers = new ArrayList<>();
        this.fetchers = new ArrayList<>();
        this.decoders = new ArrayList<>();
        this.encoders = new ArrayList<>();
    }

    public ImageLoaderBuilder setDiskCache(Object diskCache) {
        this.diskCache = diskCache;
        return this;
    }

    public ImageLoaderBuilder addInterceptor(Object interceptor) {
        this.interceptors.add(interceptor);
        return this;
    }

    public ImageLoaderBuilder addKeyer(Object keyer) {
        this.keyers.add(keyer);
        return this;
    }

    public ImageLoaderBuilder addFetcher(Object fetcher) {
        this.fetchers.add(fetcher);
        return this;
    }

    public ImageLoaderBuilder addDecoder(Object decoder) {
        this.decoders.add(decoder);
        return this;
    }

    public ImageLoaderBuilder addEncoder(Object encoder) {
        this.encoders.add(encoder);
        return this;
    }

    public ImageLoader build() {
        return new ImageLoaderImpl(
            context,
            diskCache,
            interceptors,
            keyers,
            fetchers,
            decoders,
            encoders
        );
    }
}
