package com.google.firebase.firestore;

/**
 * Stand-in for a Firestore snapshot listener.
 */
public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
