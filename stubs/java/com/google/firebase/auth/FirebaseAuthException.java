package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's error, carrying its error code.
 */
public class FirebaseAuthException extends Exception {

    private final String errorCode;

    public FirebaseAuthException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /** The error code, such as ERROR_WRONG_PASSWORD. */
    public String getErrorCode() {
        return errorCode;
    }
}
