/*
 * Exposes a fragment's current view binding as an untyped object, or null.
 */
package com.tv.rophimm.view.fragment;

import androidx.annotation.Nullable;

public interface BindingProvider {
    @Nullable
    Object getBindingObject();
}
