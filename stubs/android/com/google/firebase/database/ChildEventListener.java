// Stand-in for Firebase's com.google.firebase.database.ChildEventListener (part of the stand-in
// that talks to the replacement server in stubs/server).
package com.google.firebase.database;

public interface ChildEventListener {
    /** previousChildName is the key of the child sorted just before, or null for the first. */
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    /** Never called here: children are always ordered by key, so they never move. */
    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
