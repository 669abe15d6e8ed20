/*
 * Base fragment that owns a view binding for the lifetime of its view and forwards each lifecycle
 * step to an empty hook for subclasses. onCreateView asks the subclass for the binding through
 * createBinding, rejects null, then calls onBindingCreated. The binding is dropped in
 * onDestroyView, so getBinding throws outside that window, while getBindingNullable and
 * getBindingObject return null. The pause, stop and save hooks run only while a binding exists.
 */
package com.tv.rophimm.view.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.tv.rophimm.view.activity.BaseActivity;
import com.tv.rophimm.view.binding.ViewBindingBase;

public abstract class BaseBindingFragment<B extends ViewBindingBase> extends Fragment implements BindingProvider {
    private static final String TAG = "BaseBindingFragment";

    private B binding;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = createBinding(inflater, container);
        if (binding == null) {
            // Failing here means later hooks and getBinding never see a missing binding while the
            // view exists.
            throw new IllegalStateException("createBinding() returned null");
        }
        onBindingCreated();
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        beforeViewCreatedHook();
        // Posting defers onPostViewCreated to the view's message queue, so it runs after
        // onViewCreated, and any subclass code following it, has returned.
        view.post(this::onPostViewCreated);
    }

    @Override
    public void onStart() {
        super.onStart();
        onStartBinding();
    }

    @Override
    public void onResume() {
        super.onResume();
        onResumeBinding();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (binding != null) {
            saveBindingState(outState);
        }
    }

    @Override
    public void onPause() {
        // The subclass pause hook runs before the superclass call, and so does the stop hook
        // below.
        if (binding != null) {
            onPauseBinding();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        if (binding != null) {
            onStopBinding();
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Cleared before super so the fragment keeps no reference to the destroyed view tree;
        // getBinding throws from here on.
        binding = null;
        super.onDestroyView();
    }

    protected abstract B createBinding(@NonNull LayoutInflater inflater, @Nullable ViewGroup container);

    protected final B getBinding() {
        B b = binding;
        if (b == null) {
            throw new IllegalStateException("binding");
        }
        return b;
    }

    protected final B getBindingNullable() {
        return binding;
    }

    @Nullable
    @Override
    public Object getBindingObject() {
        return binding;
    }

    protected void onBindingCreated() {
    }

    protected void beforeViewCreatedHook() {
    }

    protected void onPostViewCreated() {
    }

    protected void onStartBinding() {
    }

    protected void onResumeBinding() {
    }

    protected void onPauseBinding() {
    }

    protected void onStopBinding() {
    }

    protected void saveBindingState(@NonNull Bundle outState) {
    }

    @Nullable
    protected Object handleCallback(@NonNull Object key, @Nullable Object data) {
        return null;
    }

    protected void doCleanup() {
    }

    /**
     * Any Exception from doCleanup goes to reportException, which logs it by default, instead of
     * propagating.
     */
    public final void performCleanup() {
        try {
            doCleanup();
        } catch (Exception e) {
            reportException(e);
        }
    }

    protected void reportException(@NonNull Throwable throwable) {
        Log.e(TAG, "reportException", throwable);
    }

    protected void showMessageToActivity(@Nullable CharSequence message) {
        // Null messages are dropped, and nothing is shown when the host is not a BaseActivity,
        // including when the fragment is detached.
        if (message == null) return;
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showMessage(message);
        }
    }
}
