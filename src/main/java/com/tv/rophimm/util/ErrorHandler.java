/*
 * Runs an optional callback each time handleError is called; a null callback makes it a no-op.
 */
package com.tv.rophimm.util;

/**
 * Xử lý lỗi bằng cách gọi callback (nếu có)
 */
public class ErrorHandler {

    private final Runnable errorCallback;

    public ErrorHandler(Runnable errorCallback) {
        this.errorCallback = errorCallback;
    }

    public void handleError() {
        if (errorCallback != null) {
            errorCallback.run();
        }
    }
}
