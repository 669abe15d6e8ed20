/*
 * Computes a value from the supplied factory on the first get and returns that same value
 * afterwards, using double-checked locking on a private lock.
 */
package com.tv.rophimm.util;

import java.util.function.Supplier;

/**
 * Custom lazy delegate that mimics Kotlin's by lazy behavior
 */
public class LazyDelegate {

    /**
     * volatile lets the unlocked check see a value written under the lock. A null result is never
     * kept, so the factory runs again on the next get.
     */
    private volatile Object value;
    private final Object lock = new Object();
    private final Supplier<?> factory;

    public LazyDelegate(Supplier<?> factory) {
        this.factory = factory;
    }

    // Double-checked locking: chỉ khởi tạo value một lần
    public Object get() {
        if (value == null) {
            synchronized (lock) {
                if (value == null) {
                    value = factory.get();
                }
            }
        }
        return value;
    }
}
