/*
 * Groups interceptors by layer (memory, disk and network) together with keyers and fetchers. The
 * constructor stores the five lists as given without checks, so a null list comes back as null.
 * Each getter returns the stored list object itself, so a caller that modifies it changes what
 * every other holder sees.
 */
package com.tv.rophimm.di;

import java.util.List;

public class ImageLoaderInterceptors {
    private final List<Object> memoryInterceptors;
    private final List<Object> diskInterceptors;
    private final List<Object> networkInterceptors;
    private final List<Object> keyers;
    private final List<Object> fetchers;

    public ImageLoaderInterceptors(List<Object> memoryInterceptors, List<Object> diskInterceptors,
                                  List<Object> networkInterceptors, List<Object> keyers, List<Object> fetchers) {
        this.memoryInterceptors = memoryInterceptors;
        this.diskInterceptors = diskInterceptors;
        this.networkInterceptors = networkInterceptors;
        this.keyers = keyers;
        this.fetchers = fetchers;
    }

    /**
     * Returns the stored reference, not a copy; for example, getMemoryInterceptors().add(x) grows
     * the list first passed to the constructor.
     */
    public List<Object> getMemoryInterceptors() {
        return memoryInterceptors;
    }

    public List<Object> getDiskInterceptors() {
        return diskInterceptors;
    }

    public List<Object> getNetworkInterceptors() {
        return networkInterceptors;
    }

    public List<Object> getKeyers() {
        return keyers;
    }

    public List<Object> getFetchers() {
        return fetchers;
    }
}
