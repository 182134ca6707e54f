package com.google.firebase;

import android.content.Context;
import android.content.res.Resources;

/**
 * Stand-in for the Firebase SDK's app options: read from the app's own string resources, under the
 * names the Firebase settings file gives them.
 */
public final class FirebaseOptions {

    private final String apiKey;
    private final String applicationId;
    private final String databaseUrl;
    private final String gaTrackingId;
    private final String gcmSenderId;
    private final String projectId;
    private final String storageBucket;

    private FirebaseOptions(Context context) {
        apiKey = read(context, "google_api_key");
        applicationId = read(context, "google_app_id");
        databaseUrl = read(context, "firebase_database_url");
        gaTrackingId = read(context, "ga_trackingId");
        gcmSenderId = read(context, "gcm_defaultSenderId");
        projectId = read(context, "project_id");
        storageBucket = read(context, "google_storage_bucket");
    }

    /** Null when the app has no such resource. */
    private static String read(Context context, String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : resources.getString(id);
    }

    public static FirebaseOptions fromResource(Context context) {
        // This stub always returns options, even when google_app_id is absent, whereas the SDK's
        // fromResource returns null in that case.
        return new FirebaseOptions(context);
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getDatabaseUrl() {
        return databaseUrl;
    }

    public String getGaTrackingId() {
        return gaTrackingId;
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getStorageBucket() {
        return storageBucket;
    }
}
