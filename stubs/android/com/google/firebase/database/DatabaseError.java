// Stand-in for Firebase's com.google.firebase.database.DatabaseError (part of the stand-in that
// talks to the replacement server in stubs/server).
package com.google.firebase.database;

public class DatabaseError {
    public static final int OPERATION_FAILED = -2;
    public static final int NETWORK_ERROR = -24;
    public static final int UNKNOWN_ERROR = -999;

    private final int code;
    private final String message;
    private final String details;

    DatabaseError(int code, String message, String details) {
        this.code = code;
        this.message = message;
        this.details = details == null ? "" : details;
    }

    /** Turns a failed request into an error: I/O trouble is a network error. */
    static DatabaseError fromException(Throwable e) {
        if (e instanceof java.io.IOException && !(e instanceof Repo.HttpError)) {
            return new DatabaseError(NETWORK_ERROR, "The operation had to be aborted due to a network error.", String.valueOf(e));
        }
        return new DatabaseError(e instanceof Repo.HttpError ? OPERATION_FAILED : UNKNOWN_ERROR,
                String.valueOf(e.getMessage()), String.valueOf(e));
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
