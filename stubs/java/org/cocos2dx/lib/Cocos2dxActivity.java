package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ralverex.permission.PermissionHelper;

/**
 * Stand-in for the Cocos2d-x engine's activity: the game view, its long-operation UI, keyboard,
 * screen and dialog members, and the permission requester that receives permission results.
 * It renders nothing.
 */
public class Cocos2dxActivity extends Activity {

    private static Cocos2dxActivity activity;

    private PermissionHelper permissionRequester;
    private FrameLayout frameLayout;
    private Cocos2dxGLSurfaceView glSurfaceView;
    private final Cocos2dxLongOperation longOperation = new Cocos2dxLongOperation();
    private boolean friendsKeyboard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        permissionRequester = new PermissionHelper(this);
        frameLayout = new FrameLayout(this);
        glSurfaceView = new Cocos2dxGLSurfaceView(this);
        frameLayout.addView(glSurfaceView);
        setContentView(frameLayout);
        Cocos2dxHelper.init(this);
    }

    public static Cocos2dxActivity getActivity() {
        return activity;
    }

    public PermissionHelper getPermissionRequester() {
        return permissionRequester;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionRequester.handlePermissionResult(requestCode, permissions, grantResults);
    }

    /** The long-operation UI. */
    public Cocos2dxLongOperation getLongOperation() {
        return longOperation;
    }

    /** The view that the long-operation UI covers. */
    public FrameLayout getFrameLayout() {
        return frameLayout;
    }

    /** The game view. */
    public Cocos2dxGLSurfaceView getGLSurfaceView() {
        return glSurfaceView;
    }

    /** Chooses the game's own keyboard over the system one. */
    public void setFriendsKeyboard(boolean useFriendsKeyboard) {
        friendsKeyboard = useFriendsKeyboard;
    }

    public boolean isFriendsKeyboard() {
        return friendsKeyboard;
    }

    /** Keeps the screen on, or lets it sleep. */
    public void setKeepScreenOn(boolean keepScreenOn) {
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** Shows a message dialog. */
    public void showDialog(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
