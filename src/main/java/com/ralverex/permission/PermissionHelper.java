package com.ralverex.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Random;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Helper class encapsulating Android runtime permission checking and requesting.
 * Provides a simplified API for checking/requesting dangerous permissions.
 */
public final class PermissionHelper {

    /**
     * Callbacks are keyed by request code and removed once their result is handled.
     */
    private final Activity activity;
    private final HashMap<Integer, ResultCallback> pendingCallbacks = new HashMap<>();
    private String currentPermission;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    // region Static permission checks

    private static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasNotificationPermission(Context context) {
        // Notification permission only exists as a runtime permission from Android 13 on; older
        // versions count as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return hasPermission(context, Manifest.permission.POST_NOTIFICATIONS);
        }
        return true;
    }

    public static boolean hasWriteStoragePermission(Context context) {
        return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Returns true when write access is held; otherwise asks for it through the game activity's
     * requester, when the game activity is up.
     */
    public static boolean requestStoragePermission(Context context) {
        if (hasWriteStoragePermission(context))
            return true;
        Cocos2dxActivity activity = Cocos2dxActivity.getActivity();
        return activity != null && activity.getPermissionRequester().requestWriteStoragePermission(null);
    }

    // endregion

    // region Permission requests

    private boolean requestPermission(String permission, ResultCallback callback) {
        // Returns true when the permission is already held and nothing is requested. Returns false
        // when a request was started and the result will arrive later.
        boolean isMarshmallowOrHigher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        if (!isMarshmallowOrHigher)
            return true;

        if (ContextCompat.checkSelfPermission(activity, permission) == android.content.pm.PackageManager.PERMISSION_GRANTED)
            return true;

        // Codes fall in 0..99; a code that is still pending is drawn again, so no callback is
        // replaced.
        int requestCode;
        do requestCode = new Random().nextInt(100);
        while (pendingCallbacks.containsKey(requestCode));
        pendingCallbacks.put(requestCode, callback);
        currentPermission = permission;

        androidx.core.app.ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }

    // endregion

    // region Permission result handling

    /**
     * Returns the last requested permission string, or null if none was requested.
     */
    public String getCurrentPermission() {
        return currentPermission;
    }

    /**
     * Must be called from the host activity's onRequestPermissionsResult callback.
     * Dispatches callbacks.
     */
    public boolean handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // An unknown code returns false, the same as a denial, so callers cannot tell the two
        // apart.
        if (!pendingCallbacks.containsKey(requestCode))
            return false;
        ResultCallback callback = pendingCallbacks.get(requestCode);
        pendingCallbacks.remove(requestCode);

        // Only the first result is checked, because each request asks for one permission.
        boolean granted = grantResults.length > 0
                && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED;
        if (callback != null)
            callback.onResult(granted);
        return granted;
    }

    // endregion

    public void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + activity.getPackageName());
        intent.setData(uri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK together with NO_HISTORY keeps the settings screen out of the back stack of
        // this app.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(intent);
    }

    public boolean requestNotificationPermission(ResultCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return requestPermission(Manifest.permission.POST_NOTIFICATIONS, callback);
        }
        return true;
    }

    public boolean requestReadStoragePermission(ResultCallback callback) {
        return requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, callback);
    }

    public boolean requestWriteStoragePermission(ResultCallback callback) {
        return requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, callback);
    }

    public interface ResultCallback {
        void onResult(boolean granted);
    }
}
