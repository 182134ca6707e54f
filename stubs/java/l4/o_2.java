package l4;

import android.content.Context;
import android.content.res.Resources;

/**
 * Stand-in for the Firebase SDK's app options: read from the app's own string resources, under the
 * names the Firebase settings file gives them.
 */
public final class o_2 {

    private final String apiKey;
    private final String applicationId;
    private final String databaseUrl;
    private final String gaTrackingId;
    private final String gcmSenderId;
    private final String projectId;
    private final String storageBucket;

    private o_2(Context context) {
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

    public static o_2 fromResource(Context context) {
        return new o_2(context);
    }

    public String b() {
        return apiKey;
    }

    public String c() {
        return applicationId;
    }

    public String d() {
        return databaseUrl;
    }

    public String e() {
        return gaTrackingId;
    }

    public String f() {
        return gcmSenderId;
    }

    public String g() {
        return projectId;
    }

    public String h() {
        return storageBucket;
    }
}
