/*
 * Holds a Context plus scope and settingRepository references typed as Object; the three-argument
 * constructor rejects a null scope or repository, while the no-argument one leaves all three null.
 * syncSettings only writes a debug log line.
 */
package com.tv.rophimm.usecase;

import android.content.Context;
import android.util.Log;

public class RemoteUseCase {
    private final Context context;
    private final Object scope;
    private final Object settingRepository;

    public RemoteUseCase() {
        this.context = null;
        this.scope = null;
        this.settingRepository = null;
    }

    public RemoteUseCase(Context context, Object scope, Object settingRepository) {
        // Both checks run before any field is assigned, so a rejected call builds nothing; context
        // alone may still be null.
        if (scope == null) {
            throw new NullPointerException("Parameter specified as non-null is null: parameter scope");
        }
        if (settingRepository == null) {
            throw new NullPointerException("Parameter specified as non-null is null: parameter settingRepository");
        }
        this.context = context;
        this.scope = scope;
        this.settingRepository = settingRepository;
    }

    public void syncSettings() {
        Log.d("RemoteUseCase", "Syncing settings from remote");
    }
}
