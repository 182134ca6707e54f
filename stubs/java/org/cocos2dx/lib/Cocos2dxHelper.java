package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the Cocos2d-x engine's helper. The stand-in engine has no thread of its own, so
 * game-thread work runs at once on the caller's thread.
 */
public final class Cocos2dxHelper {

    private static Activity activity;

    private Cocos2dxHelper() {
    }

    static void init(Activity engineActivity) {
        activity = engineActivity;
    }

    /** Runs on the game thread. */
    public static void runOnGLThread(Runnable runnable) {
        runnable.run();
    }

    /** The engine's activity once the engine is up, else null. */
    public static Activity getActivity() {
        return activity;
    }

    public static void openURL(String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
