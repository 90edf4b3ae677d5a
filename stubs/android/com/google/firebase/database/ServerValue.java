// Stand-in for Firebase's com.google.firebase.database.ServerValue (part of the stand-in that
// talks to the replacement server in stubs/server, which swaps the placeholder for its clock).
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    /** Placeholder replaced by the server with its time in epoch milliseconds when written. */
    public static final Map<String, String> TIMESTAMP =
            Collections.singletonMap(".sv", "timestamp");

    private ServerValue() {
    }
}
