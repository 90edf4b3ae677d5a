// Stand-in for Firebase's com.google.firebase.storage.StorageException (part of the stand-in that
// talks to the replacement server in stubs/server).
package com.google.firebase.storage;

public class StorageException extends Exception {
    public static final int ERROR_UNKNOWN = -13000;
    public static final int ERROR_OBJECT_NOT_FOUND = -13010;

    private final int errorCode;
    private final int httpResultCode;

    StorageException(int errorCode, int httpResultCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.httpResultCode = httpResultCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** The server's HTTP status, or 0 when no answer came. */
    public int getHttpResultCode() {
        return httpResultCode;
    }
}
