/*
 * Base for the app's activities: onCreate inflates the layout that a subclass returns from
 * getLayoutResId, and onNewIntent forwards each later intent to handleIntent, which does nothing
 * unless overridden. showMessage shows a short toast and ignores null text.
 */
package com.tv.rophimm.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {

    @LayoutRes
    public abstract int getLayoutResId();

    public void handleIntent(Intent intent) {
        // Default implementation
    }

    public Object getCoroutineScope(Object scope, Object context) {
        return null;
    }

    public void showMessage(@Nullable CharSequence message) {
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLayoutResId is read here, before any setup in the subclass's own onCreate, so it must
        // not depend on that setup.
        setContentView(getLayoutResId());
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }
}
