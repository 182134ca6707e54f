package com.ralverex.firebase;

import android.content.Intent;

/**
 * Sign-in through a platform account (Google, Facebook, Apple). The stand-in sign-in services keep
 * no session of their own, so the lifecycle and sign-out have nothing to do by default.
 */
public interface AuthPlatform {

    /**
     * FirebaseAuthPlatform implements only this. The other calls keep their empty defaults.
     */
    void signIn(RegistrationType type);

    default void signOut() {
    }

    default void onStart() {
    }

    default void onStop() {
    }

    default void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
