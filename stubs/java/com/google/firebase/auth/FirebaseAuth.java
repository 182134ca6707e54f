package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseNetworkException;

/**
 * Stand-in for Firebase Auth: an in-memory account list for each Firebase app, e-mail accounts
 * with passwords, and a plain stand-in for Google, Facebook and Apple sign-in that signs in one
 * account for each provider. State changes reach the listeners on the main thread.
 */
public final class FirebaseAuth {

    private static final Map<String, FirebaseAuth> instances = new HashMap<>();

    /** Set by a run or test to answer as if the device were offline. */
    public static boolean offline;

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance(FirebaseApp app) {
        FirebaseAuth auth = instances.get(app.getName());
        if (auth == null) {
            auth = new FirebaseAuth();
            instances.put(app.getName(), auth);
        }
        return auth;
    }

    /** Signs in with e-mail and password. */
    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        Exception error = check(email);
        if (error == null && !users.containsKey(email)) {
            error = new FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record for " + email);
        } else if (error == null && !passwords.get(email).equals(password)) {
            error = new FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid");
        }
        // Tasks come back already complete here; the SDK's finish later, after a server call.
        return error != null ? Tasks.forException(error) : Tasks.forResult(signIn(users.get(email)));
    }

    /** Creates an e-mail account and signs it in. */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        Exception error = check(email);
        if (error == null && users.containsKey(email)) {
            error = new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "The e-mail is already in use");
        }
        if (error != null) {
            return Tasks.forException(error);
        }
        passwords.put(email, password);
        users.put(email, new FirebaseUser(UUID.randomUUID().toString()));
        return Tasks.forResult(signIn(users.get(email)));
    }

    /** Sign-in service stand-in: signs in this provider's account, made on first use. */
    public synchronized Task<AuthResult> signInWithProvider(String providerId) {
        if (offline) {
            return Tasks.forException(new FirebaseNetworkException("A network error has occurred"));
        }
        String key = providerId + ":";
        if (!users.containsKey(key)) {
            users.put(key, new FirebaseUser(UUID.randomUUID().toString()));
        }
        return Tasks.forResult(signIn(users.get(key)));
    }

    private Exception check(String email) {
        if (offline) {
            return new FirebaseNetworkException("A network error has occurred");
        }
        if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return new FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted");
        }
        return null;
    }

    private AuthResult signIn(FirebaseUser user) {
        currentUser = user;
        notifyListeners();
        return new AuthResult(user);
    }

    /** The signed-in user, or null. */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Adds a listener of sign-in and sign-out. */
    public synchronized void addAuthStateListener(AuthStateListener listener) {
        // A new listener hears only later changes here; the SDK also calls it once on registering.
        listeners.add(listener);
    }

    /** Signs out. */
    public synchronized void signOut() {
        currentUser = null;
        notifyListeners();
    }

    private void notifyListeners() {
        for (AuthStateListener listener : new ArrayList<>(listeners)) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onAuthStateChanged(this));
        }
    }

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }
}
