/*
 * Declares getRoot, which gives callers a binding's root view whatever the binding's concrete
 * class.
 */
package com.tv.rophimm.view.binding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBindingBase {
    @NonNull
    View getRoot();
}
