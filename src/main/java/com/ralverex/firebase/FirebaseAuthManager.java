/*
 * A lazily created singleton that routes the bridge's account calls to one FirebaseAuthController.
 * Calls go to it directly, or, for Google, Facebook and Apple sign-in, through a
 * FirebaseAuthPlatform built on that same controller. The controller is also exposed as an
 * AuthBridge, which adds the game activity's lifecycle.
 */
package com.ralverex.firebase;

import app.activity.LifecycleListener;

/**
 * The bridge's way to the account controller.
 */
public class FirebaseAuthManager {

    private static FirebaseAuthManager instance;

    private final FirebaseAuthController controller = new FirebaseAuthController();
    /**
     * Shares the controller, so a platform sign-in ends in this same controller's registration of
     * the user.
     */
    private final FirebaseAuthPlatform platform = new FirebaseAuthPlatform(controller);

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized FirebaseAuthManager getInstance() {
        if (instance == null) {
            instance = new FirebaseAuthManager();
        }
        return instance;
    }

    public AuthBridge getBridge() {
        // The controller is the bridge: FirebaseAuthController implements AuthBridge.
        return controller;
    }

    public void authenticateUser() {
        controller.initFirestore();
    }

    public void authenticateViaMail(String email, String password) {
        controller.signInWithEmail(email, password);
    }

    public void authenticateViaGoogle() {
        // The three platform sign-ins differ only in the RegistrationType passed on.
        platform.signIn(RegistrationType.Google);
    }

    public void authenticateViaFacebook() {
        platform.signIn(RegistrationType.Facebook);
    }

    public void authenticateViaApple() {
        platform.signIn(RegistrationType.Apple);
    }

    public void signOutCurrentUser() {
        controller.signOutFromUi();
    }

    public void loadDbWalletValue(boolean silentErrorLog) {
        controller.getDbWalletValue(silentErrorLog);
    }

    public void updateDbWalletValue(int gems, int purchased, int spent) {
        controller.updateDbWalletValue(gems, purchased, spent);
    }

    public String getUsersUid() {
        return controller.getCurrentUserId();
    }

    public String getDeviceUdid() {
        return controller.getDeviceId();
    }

    /**
     * The account controller's calls, and the game activity's lifecycle.
     */
    public interface AuthBridge extends LifecycleListener {

        void initFirestore();

        void signInWithEmail(String email, String password);

        void signOutFromUi();

        void getDbWalletValue(boolean silentErrorLog);

        void updateDbWalletValue(int newGems, int purchasedValue, int spentValue);

        String getCurrentUserId();

        String getDeviceId();
    }
}
