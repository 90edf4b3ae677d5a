// Stand-in for Firebase's com.google.firebase.storage.OnProgressListener (part of the stand-in
// that talks to the replacement server in stubs/server).
package com.google.firebase.storage;

public interface OnProgressListener<T> {
    /** Called on the main thread while a transfer runs. */
    void onProgress(T snapshot);
}
