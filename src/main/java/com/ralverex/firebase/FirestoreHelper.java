package com.ralverex.firebase;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.SetOptions;
import com.ralverex.crashmanager.CrashManager;

import java.util.Map;

import logging.Logger;

/**
 * Firestore reads, writes and error reporting for the account code.
 */
public final class FirestoreHelper {

    private static final Logger logger = Logger.getLogger("FirestoreHelper");

    private FirestoreHelper() {
    }

    /** Merges the fields into the document; a failure is logged under the prefix. */
    public static void setDocument(DocumentReference document, Map<String, ?> data, String errorPrefix) {
        // Merge leaves fields absent from data untouched. Success is silent, and only failures are
        // reported.
        document.set(data, SetOptions.merge()).addOnFailureListener(e -> reportError(errorPrefix + e.getLocalizedMessage()));
    }

    /** True, and logged, when the task failed. */
    public static boolean isTaskFailed(Task<?> task, String errorPrefix) {
        if (task.isSuccessful()) {
            return false;
        }
        // A failed task may carry no exception. "failed" is used then.
        reportError(errorPrefix + (task.getException() != null ? task.getException().getLocalizedMessage() : "failed"));
        return true;
    }

    public static boolean isTaskSuccessful(Task<?> task, String errorPrefix) {
        return !isTaskFailed(task, errorPrefix);
    }

    public static Object getValue(Map<String, Object> data, String key) {
        // Null data, as from a missing document, gives null.
        return data != null ? data.get(key) : null;
    }

    /** The number under the key, or 0 when there is none. */
    public static long getLong(Map<String, Object> data, String key) {
        Object value = getValue(data, key);
        // Doubles are truncated, so 2.9 gives 2. A string such as "5" gives 0.
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    /** Logs the error and adds it to the crash reporter's log. */
    public static void reportError(String message) {
        logger.error(message);
        // The line also reaches the crash reports' breadcrumbs.
        CrashManager.addLog("Firebase error: " + message);
    }
}
