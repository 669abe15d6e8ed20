package com.tv.rophimm.viewmodel;

import androidx.lifecycle.ViewModel;

/**
 * ViewModel for the home menu. Holds no data of its own.
 */
public class HomeMenuViewModel extends ViewModel {

    /**
     * Loads nothing; only runs the callback right away.
     */
    public void loadData(boolean forceRefresh, Runnable callback) {
        // The callback runs at once, and a null callback is skipped. forceRefresh changes nothing.
        if (callback != null) {
            callback.run();
        }
    }
}
