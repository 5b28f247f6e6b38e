/*
 * Base for parameters that cache their values in PersistentStorage. Reads and writes go through
 * the storage only when it can persist. A successful write sets needsCommit, telling the owner
 * that a storage commit is pending. Subclasses also share the phone-state permission check.
 */
package com.telranix.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

abstract class PersistentNativeParameter implements NativeParameter {
    protected final Context context;
    protected final PersistentStorage storage;
    private boolean needsCommit;

    protected PersistentNativeParameter(Context context, PersistentStorage storage) {
        this.context = context;
        this.storage = storage;
    }

    public boolean needsCommit() {
        return needsCommit;
    }
    protected String readFromStorage(String key) {
        return storage.canPersist() ? storage.get(key) : null;
    }

    protected boolean readPhonePermissionGranted() {
        return context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    protected void writeToStorage(String key, String value) {
        // needsCommit is never cleared here once set. put only stages the value in the editor, so
        // nothing is saved until the storage is committed.
        if (storage.canPersist() && storage.put(key, value)) {
            needsCommit = true;
        }
    }
}
