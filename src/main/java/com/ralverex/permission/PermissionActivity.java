/*
 * Runs a storage-permission flow when the activity resumes and calls the subclass hook
 * onPermissionFlowComplete once the needed access is held or no request is needed. onResume starts
 * checkPermissions only while pendingCheck is set. A grant that arrives through
 * onRequestPermissionsResult completes the flow. A refusal shows a toast; after it, the user is
 * sent to app settings with the check rearmed for the next resume, or the check runs again at
 * once.
 */
package com.ralverex.permission;

import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import com.ralverex.FriendsApplication;

import storage.StorageUtils;

import java.io.File;

import com.velnolor.il4.R;

import app.activity.BaseActivity;

public abstract class PermissionActivity extends BaseActivity {

    protected boolean pendingCheck = true;
    private final PermissionHelper permissionHelper = new PermissionHelper(this);
    private boolean permissionFlowDone;

    protected PermissionActivity() {
    }

    protected abstract void onPermissionFlowComplete();

    protected boolean isPermissionFlowDone() {
        return permissionFlowDone;
    }

    protected void checkPermissions() {
        boolean isMarshmallowOrHigher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        if (!isMarshmallowOrHigher) {
            completeFlow();
            return;
        }

        // Write access starts as required whenever external storage is enabled.
        boolean requestWriteStoragePermission = FriendsApplication.isExternalStorageEnabled();
        if (!requestWriteStoragePermission) {
            FriendsApplication.getStoragePath();
        }
        boolean requestReadStoragePermission = false;

        if (FriendsApplication.getPreferences().isTestMode()) {
            requestReadStoragePermission = true;
            long ratingIntervalMs = FriendsApplication.getPreferences().getRatingInterval();
            File customRatingPromptFile = settings.SettingsStorage.getSettingsFile(this);
            Boolean mustShowRatingPrompt = StorageUtils.readBoolean(customRatingPromptFile);
            Long savedRatingIntervalMs = StorageUtils.readLong(customRatingPromptFile);
            // Test mode first asks only for read access. If the settings file lacks a true prompt
            // flag, or its saved interval differs from the configured rating interval, write
            // access is asked for instead; for example, saved 60000 against configured 30000
            // switches to a write request.
            if (mustShowRatingPrompt == null || !mustShowRatingPrompt || savedRatingIntervalMs == null || savedRatingIntervalMs != ratingIntervalMs) {
                requestWriteStoragePermission = true;
                requestReadStoragePermission = false;
            }

            // Read access is dropped when the file can already be read.
            if (requestReadStoragePermission && StorageUtils.canRead(customRatingPromptFile))
            {
                requestReadStoragePermission = false;
            }

            if (requestWriteStoragePermission) {
                File file = customRatingPromptFile.getParentFile();
                // Writability is checked on the settings file's folder, or on the storage path
                // when external storage is enabled.
                if (FriendsApplication.isExternalStorageEnabled()) {
                    file = new File(FriendsApplication.getStoragePath());
                }

                if (StorageUtils.canWrite(file))
                {
                    requestWriteStoragePermission = false;
                }
            }
        }

        // Write takes precedence over read. A request returning true means access is already held,
        // so the flow finishes now; false means the answer arrives later in
        // onRequestPermissionsResult.
        if (requestWriteStoragePermission) {
            if (this.permissionHelper.requestWriteStoragePermission(null)) {
                completeFlow();
            }
        } else if (requestReadStoragePermission) {
            if (this.permissionHelper.requestReadStoragePermission(null)) {
                completeFlow();
            }
        } else {
            completeFlow();
        }
    }

    private void completeFlow() {
        // Set before the hook runs, so the subclass sees isPermissionFlowDone as true inside it.
        permissionFlowDone = true;
        onPermissionFlowComplete();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // handlePermissionResult is true only for a granted request that this helper was waiting
        // on.
        if (permissionHelper.handlePermissionResult(requestCode, permissions, grantResults)) {
            completeFlow();
        } else {
            // With an empty permissions array, the last requested permission is asked about
            // instead; when no rationale is to be shown, the toast points the user to settings.
            boolean denied = androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    permissions.length > 0 ? permissions[0] : permissionHelper.getCurrentPermission()
            );
            showResultToast(!denied);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the flag before checking stops later resumes from starting the check again
        // until the flag is rearmed.
        if (pendingCheck) {
            pendingCheck = false;
            checkPermissions();
        }
    }

    private void showResultToast(boolean isSuccessful) {
        String messageText = getResources().getString(isSuccessful ? R.string.permission_open_settings : R.string.permission_needed);
        // The settings message waits 3500 ms before acting, the other message 3000 ms.
        int time = isSuccessful ? 3500 : 3000;

        Toast toast = Toast.makeText(this, messageText, Toast.LENGTH_LONG);
        toast.show();

        new Handler().postDelayed(() -> onToastDismissed(toast, isSuccessful), time);
    }

    private void onToastDismissed(Toast toast, boolean isSuccessful) {
        toast.cancel();
        // The settings path rearms pendingCheck, so the check reruns on the next onResume after
        // returning from settings; the other path asks again right away.
        if (isSuccessful) {
            permissionHelper.openAppSettings();
            pendingCheck = true;
        } else {
            checkPermissions();
        }
    }
}
