/*
 * Platform sign-in on the "Catalog" Firebase app. It shows the long-operation UI, makes sure the
 * app is set up, and signs in with the provider named by the RegistrationType. On success it hands
 * the user to the controller for registration.
 */
package com.ralverex.firebase;

import com.google.firebase.auth.FirebaseAuth;
import com.ralverex.bigfish.BigFishNativeBridge;

import com.google.firebase.FirebaseApp;

/**
 * Signs in to the "Catalog" app through a platform account, then registers the user.
 */
public class FirebaseAuthPlatform implements AuthPlatform {

    private final FirebaseAuthController controller;

    public FirebaseAuthPlatform(FirebaseAuthController controller) {
        this.controller = controller;
    }

    @Override
    public void signIn(RegistrationType type) {
        BigFishNativeBridge.ShowLongOperationUI();
        FirestoreCatalog.ensureInitialized();
        FirebaseAuth.getInstance(FirebaseApp.getInstance("Catalog")).signInWithProvider(type.name())
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        controller.registerUserInDbIfNeeded(type);
                    } else {
                        // Any failure reaches the game as NO_CONNECTION, and only this branch
                        // hides the long-operation UI.
                        BigFishNativeBridge.callGameFunctionWithStringOnGameThread("g_LoginErrorWithCode", "NO_CONNECTION");
                        BigFishNativeBridge.HideLongOperationUI();
                    }
                });
    }
}
