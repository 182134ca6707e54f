/*
 * Reads the device's Android ID from secure settings and builds a one-line description of the
 * manufacturer, model and OS version.
 */
package utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Device identity and description.
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    public static String getDeviceId(Context context) {
        // ANDROID_ID is per device and, from Android 8, also per app signing key and user.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** For example "Google Pixel 7; Android 15 (API 35)". */
    public static String describe() {
        return Build.MANUFACTURER + " " + Build.MODEL + "; Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")";
    }
}
