package com.ralverex.firebase;

/**
 * How the user signed in.
 */
public enum RegistrationType {
    /**
     * SessionStore stores these names and restores them with valueOf. FirebaseAuthPlatform passes
     * them as the provider. Renaming breaks both.
     */
    Mail,
    Google,
    Facebook,
    Apple
}
