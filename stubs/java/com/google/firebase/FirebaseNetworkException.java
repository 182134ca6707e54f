package com.google.firebase;

/**
 * Stand-in for the Firebase SDK's network error.
 */
public class FirebaseNetworkException extends Exception {

    public FirebaseNetworkException(String message) {
        super(message);
    }
}
