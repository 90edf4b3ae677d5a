// Stand-in for Firebase's com.google.firebase.database.ValueEventListener (part of the stand-in
// that talks to the replacement server in stubs/server).
package com.google.firebase.database;

public interface ValueEventListener {
    /** The whole value at the listened path: once at start, then after each change. */
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
