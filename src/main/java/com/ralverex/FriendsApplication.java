/*
 * Keeps the Application instance, a build-specific AppConfig and a storage path in static fields
 * filled from onCreate. The config class is named in manifest meta-data and built by reflection.
 * Each store check and the analytics flag is one boolean read from that config, and getStoreName
 * tests Amazon, Samsung, then Huawei, defaulting to Google. The storage path is resolved lazily
 * and then cached.
 */
package com.ralverex;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;

import com.ralverex.permission.PermissionHelper;

import java.io.File;

import app.activity.AppConfig;

import app.bridge.PlatformServices;

public class FriendsApplication extends Application {

    private static FriendsApplication instance;

    private static String storagePath;

    private static AppConfig preferences;

    public static FriendsApplication getInstance() {
        return instance;
    }

    public static AppConfig getPreferences() {
        // Throws until loadPreferences has succeeded, so store and analytics checks fail loudly
        // instead of returning a default.
        if (preferences == null) throw new RuntimeException();
        return preferences;
    }

    public static String getStoreName() {
        if (isAmazon()) return "Amazon";
        if (isSamsung()) return "Samsung";
        if (isHuawei()) return "Huawei";
        return "Google";
    }

    public static boolean isGoogle() {
        return !(isAmazon() || isSamsung() || isHuawei());
    }

    public static boolean isAmazon() {
        return getPreferences().isRatingEnabled();
    }

    public static boolean isSamsung() {
        return getPreferences().isAnalyticsEnabled();
    }

    public static boolean isHuawei() {
        return getPreferences().isVibrationEnabled();
    }

    public static boolean isAnalyticsEnabled() {
        return getPreferences().isDebugEnabled();
    }

    public static boolean isExternalStorageEnabled() {
        return false;
    }

    /**
     * Uses the last segment of the config class's package name, so a class in
     * com.velnolor.il4 gives "il4".
     */
    private static String getFlavorName() {
        String name = getPreferences().getClass().getPackage().getName();
        String[] parts = name.split("\\.");

        if (parts.length == 0) {
            return "default";
        }

        return parts[parts.length - 1];
    }

    public static String getStoragePath() {
        if (storagePath == null) {
            storagePath = resolveStoragePath(instance);
        }

        return storagePath;
    }

    public static AppConfig loadPreferences(Context context) {
        // A failed earlier load leaves this null, so the lookup is retried on the next call.
        if (preferences != null) return preferences;
        try {
            String packageName = context.getPackageName();
            ApplicationInfo app = context.getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            String preferencesClass = bundle.getString("android.app.game_preferences_class");
            // Any failure is printed and leaves null as the result. This covers absent meta-data,
            // a missing key, or a class that is not an AppConfig with a no-argument constructor.
            preferences = (AppConfig) Class.forName(preferencesClass).newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return preferences;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the config load and analytics start so code reached from them can use
        // getInstance.
        instance = this;
        preferences = loadPreferences(this);
        PlatformServices.initAnalytics(instance);


    }

    private static String resolveStoragePath(FriendsApplication app) {
        // isExternalStorageEnabled returns false, so the path is always the internal files
        // directory.
        if (isExternalStorageEnabled()) {
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                File directory = createStorageDir(app);
                if (directory != null) {
                    return directory.getAbsolutePath();
                }
            }
        }

        return app.getFilesDir().getAbsolutePath();
    }

    public static File createStorageDir(FriendsApplication app) {
        PermissionHelper.requestStoragePermission(app);

        String externalPath;

        externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // For a config class in package a.b.c this becomes <external root>/FriendsGames/c/<package
        // name>/.
        externalPath += "/FriendsGames/" + getFlavorName() + "/" + app.getPackageName() + "/";

        File root = new File(externalPath);
        boolean success = root.isDirectory();

        // mkdirs runs only when the directory is missing; an existing one counts as success.
        if (!success) {
            success = root.mkdirs();
        }

        if (!success) {
            // Fall back to the app-specific external files directory
            root = app.getExternalFilesDir(null);
            if (root != null) {
                return root;
            }
        } else {
            return root;
        }
        // Reached only when both directories fail, leaving the caller to use internal storage.
        return null;
    }

}
