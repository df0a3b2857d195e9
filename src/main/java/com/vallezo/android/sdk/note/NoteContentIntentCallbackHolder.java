/*
 * Wraps a callback as a binder stub that forwards at most one read to it, then drops the reference
 * so that later reads only log an error.
 */
package com.vallezo.android.sdk.note;

import android.os.RemoteException;

import com.vallezo.android.sdk.utils.Debug;

public class NoteContentIntentCallbackHolder extends NoteContentIntentCallback.Stub {

    private NoteContentIntentCallback callback;

    public NoteContentIntentCallbackHolder(NoteContentIntentCallback callback) {
        this.callback = callback;
    }

    @Override
    public void read(NoteContentIntentArgs args) throws RemoteException {
        NoteContentIntentCallback callback = this.callback;
        if (callback == null) {
            Debug.e(getClass(), "reference is null");
            return;
        }
        try {
            callback.read(args);
        } catch (Exception e) {
            Debug.e(e);
        } finally {
            // Cleared whether the call succeeds or throws; exceptions from the callback are
            // logged, not rethrown.
            this.callback = null;
        }
    }
}
