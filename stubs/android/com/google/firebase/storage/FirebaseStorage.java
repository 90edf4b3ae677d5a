// Stand-in for Firebase's com.google.firebase.storage.FirebaseStorage (part of the stand-in that
// talks to the replacement server in stubs/server: <base>/firebase/storage/<path>).
package com.google.firebase.storage;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    /** The root of the bucket. */
    public StorageReference getReference() {
        return new StorageReference("");
    }
}
