package com.google.firebase.firestore;

/**
 * Stand-in for a Firestore error.
 */
public class FirebaseFirestoreException extends Exception {

    public FirebaseFirestoreException(String message) {
        super(message);
    }
}
