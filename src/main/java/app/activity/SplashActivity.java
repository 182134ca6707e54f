package app.activity;

import android.content.Intent;

import com.ralverex.FriendsApplication;
import com.ralverex.permission.PermissionActivity;

/**
 * Launcher screen: runs the permission flow, then opens the game activity.
 */
public class SplashActivity extends PermissionActivity {

    @Override
    protected void onPermissionFlowComplete() {
        startActivity(new Intent(this, FriendsApplication.getPreferences().getMainActivityClass()));
        // Finishing keeps Back in the game from returning to this screen.
        finish();
    }
}
