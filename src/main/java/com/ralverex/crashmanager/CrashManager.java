/*
 * Keeps a single process-wide crash reporter, built on the first create call, and forwards logs,
 * custom keys, exceptions and reports to it. Every forwarding call is dropped silently until
 * create has run.
 */
package com.ralverex.crashmanager;

import android.app.Activity;

public class CrashManager {

    private static CrashManagerBase instance;

    public static CrashManagerBase create(final Activity activity, final boolean isAndroidGoogle, final Runnable onInitialized) {
        // Later calls return the first instance and ignore their arguments, including
        // onInitialized.
        if (instance != null) {
            return instance;
        }

        instance = new BreakpadCrashManager(activity, isAndroidGoogle, onInitialized);
        return instance;
    }

    public static void addLog(final String value) {
        if (instance == null) {
            return;
        }
        instance.addLog(value);
    }

    public static void setCustomKey(final String key, final String value) {
        if (instance == null) {
            return;
        }
        instance.setCustomKey(key, value);
    }

    public static void saveException(final String message) {
        if (instance == null) {
            return;
        }
        // The message is wrapped in a new Exception, so its stack trace is captured here and not
        // where the problem happened.
        instance.saveException(new Exception(message));
    }

    public static void sendReport(final String title, final String body) {
        if (instance == null) {
            return;
        }
        instance.sendReport(title, body);
    }

}
