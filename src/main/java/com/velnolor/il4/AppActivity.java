/*
 * Each lifecycle override calls the superclass first, then passes the same callback, with its
 * arguments, to each listener registered through LifecycleUtils. In onCreate the engine starts
 * first. Pending native logs are then flushed, the crash manager is attached, three listeners are
 * registered and platform services are started. Because this happens in onCreate, those listeners
 * receive onStart and the later callbacks.
 */
package com.velnolor.il4;

import android.content.Intent;
import android.os.Bundle;

import com.ralverex.FriendsApplication;
import com.ralverex.bigfish.BigFishNativeBridge;
import com.ralverex.crashmanager.CrashManager;
import com.ralverex.firebase.FirebaseAuthManager;

import org.cocos2dx.lib.Cocos2dxActivity;

import app.activity.LifecycleListener;
import app.activity.LifecycleUtils;
import app.bridge.PlatformServices;
import app.notification.ForegroundStateListener;

/**
 * Game activity hosted by the Cocos2d-x runtime. Once the engine is up it starts the crash
 * manager, the lifecycle listeners and the platform services, and hands its lifecycle to the
 * listeners.
 */
public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BigFishNativeBridge.flushPendingLogs();
        // isGoogle reads the loaded AppConfig and throws if FriendsApplication could not load it.
        // The crash manager's flag is true only when no other store flag is set.
        CrashManager.create(this, FriendsApplication.isGoogle(), null).onAttached();
        LifecycleUtils.registerListener(new ForegroundStateListener());
        LifecycleUtils.registerListener(BigFishNativeBridge.getGameManager());
        LifecycleUtils.registerListener(FirebaseAuthManager.getInstance().getBridge());
        // Platform services are created on each onCreate, and no reference is kept here.
        new PlatformServices(this).onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleUtils.dispatch(LifecycleListener::onStart);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LifecycleUtils.dispatch(LifecycleListener::onResume);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LifecycleUtils.dispatch(LifecycleListener::onPause);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LifecycleUtils.dispatch(LifecycleListener::onStop);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LifecycleUtils.dispatch(LifecycleListener::onDestroy);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LifecycleUtils.dispatch(listener -> listener.onActivityResult(requestCode, resultCode, data));
    }
}
