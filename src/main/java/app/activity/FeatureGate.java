package app.activity;

import android.app.Application;

import com.ralverex.FriendsApplication;

/**
 * Decides whether a tracker starts: only with analytics on, and then with the application's
 * context.
 */
public final class FeatureGate {

    private FeatureGate() {
    }

    public static boolean shouldInit(Tracker tracker, Application application) {
        if (application == null || !FriendsApplication.isAnalyticsEnabled()) {
            return false;
        }
        // The tracker gets the context only when it will start. Otherwise it is left untouched.
        tracker.attachContext(application);
        return true;
    }
}
