package com.ralverex.firebase;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.firestore.WriteBatch;
import com.ralverex.FriendsApplication;

import utils.Functions;

/**
 * Keeps the way the user signed in across restarts, and starts account deletion.
 */
public class SessionStore {

    private final FirebaseAuthController controller;

    private SessionStore(FirebaseAuthController controller) {
        this.controller = controller;
    }

    public static SessionStore create(FirebaseAuthController controller) {
        return new SessionStore(controller);
    }

    private SharedPreferences getPreferences() {
        return FriendsApplication.getInstance().getSharedPreferences("FirebaseSession", Context.MODE_PRIVATE);
    }

    /** Restores how the signed-in user signed in, then goes on. */
    public void initialize(Runnable onReady) {
        String type = getPreferences().getString("RegistrationType", null);
        // Restored only while a user is signed in. getUserId throws unless the "Catalog" app is
        // set up first.
        if (type != null && controller.getSession().getUserId() != null) {
            // valueOf throws for a stored name that is no longer a constant.
            controller.getSession().setRegistrationType(RegistrationType.valueOf(type));
        }
        // onReady runs in every case, on the calling thread.
        onReady.run();
    }

    public void onLoggedIn(RegistrationType source) {
        controller.getSession().setRegistrationType(source);
        // commit writes before returning, so the type survives an immediate restart.
        getPreferences().edit().putString("RegistrationType", source.name()).commit();
    }

    /** Hands a new batch to the deletion, which adds its writes and commits it. */
    public void prepareAccountDeletion(OnFailureListener failureListener, Functions.DataCallback<WriteBatch> deletion) {
        // The batch is not committed here.
        deletion.apply(controller.getFirestore().batch());
    }

    public void onAccountDeleted() {
        // Only the stored type is removed. The session's in-memory type is left as is.
        getPreferences().edit().remove("RegistrationType").commit();
    }
}
