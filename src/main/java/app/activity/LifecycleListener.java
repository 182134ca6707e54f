/*
 * Game-activity lifecycle callbacks, each with an empty default, so an implementer overrides only
 * the events it needs.
 */
package app.activity;

import android.content.Intent;
import android.os.Bundle;

/**
 * Receives the game activity's lifecycle once registered with LifecycleUtils.
 */
public interface LifecycleListener {

    /**
     * Called by LifecycleUtils.registerListener only on first registration.
     */
    default void onAttached() {
    }

    default void onCreate(Bundle savedInstanceState) {
    }

    default void onStart() {
    }

    default void onResume() {
    }

    default void onPause() {
    }

    default void onStop() {
    }

    default void onDestroy() {
    }

    default void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
