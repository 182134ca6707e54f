package com.ralverex.firebase;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import com.google.firebase.FirebaseApp;

/**
 * The signed-in user of the "Catalog" Firebase app and how they signed in.
 */
public class UserSession {

    /**
     * Null until set, and again after clear.
     */
    private RegistrationType registrationType;

    /** The user's id, or null without a user; throws before the "Catalog" app is set up. */
    public String getUserId() {
        // Asked of FirebaseAuth on every call, so it follows sign-in and sign-out without being
        // told.
        FirebaseUser user = FirebaseAuth.getInstance(FirebaseApp.getInstance("Catalog")).getCurrentUser();
        return user != null ? user.getUid() : null;
    }

    public void setRegistrationType(RegistrationType registrationType) {
        this.registrationType = registrationType;
    }

    public void clear() {
        registrationType = null;
    }
}
