// Stand-in for Firebase's com.google.firebase.database.DatabaseException (part of the stand-in
// that talks to the replacement server in stubs/server).
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
