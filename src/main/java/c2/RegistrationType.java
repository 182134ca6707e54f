package c2;

/**
 * How the user signed in.
 */
public enum RegistrationType {
    Mail,
    Google,
    Facebook,
    Apple
}
