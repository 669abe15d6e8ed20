package com.tv.rophimm.util;

/**
 * Custom lazy delegate that mimics Kotlin's by lazy behavior
 */
public class LazyDelegate {

    private volatile Object value;
    private final Object lock = new Object();
    private final Object factory;

    public LazyDelegate(Object factory) {
        this.factory = factory;
    }

    // Double-checked locking: chỉ khởi tạo value một lần
    public Object get() {
        if (value == null) {
            synchronized (lock) {
                if (value == null) {
                    value = new Object();
                }
            }
        }
        return value;
    }
}
