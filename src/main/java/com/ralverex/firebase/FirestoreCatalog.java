package com.ralverex.firebase;

import com.ralverex.FriendsApplication;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

/**
 * The "Catalog" Firebase app, which holds the accounts, wallets, prices and games catalog.
 */
public final class FirestoreCatalog {

    private FirestoreCatalog() {
    }

    /** Sets up the "Catalog" app from the app's Firebase settings, once. */
    public static synchronized void ensureInitialized() {
        // The exists check under the lock sets up the app only once. A second initializeApp with
        // the same name would throw.
        if (!FirebaseApp.exists("Catalog")) {
            FriendsApplication app = FriendsApplication.getInstance();
            FirebaseApp.initializeApp(app, FirebaseOptions.fromResource(app), "Catalog");
        }
    }
}
