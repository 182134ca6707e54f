/*
 * Build-specific AppConfig values; its package's last segment, il4, names the flavor folder in
 * external storage paths.
 */
package com.velnolor.il4;

import app.activity.AppConfig;

public class FlavorGamePreferences extends AppConfig {

    @Override
    public String getNotificationTitle() {
        // A null title stops FirebaseAnalyticsManager from creating its forwarding tracker.
        return null;
    }

    @Override
    public String getAssetPackName() {
        return "assetpack_installtime";
    }

    @Override
    public String getProductPrefix() {
        return "com.velnolor.il4f2p." ;
    }

    @Override
    public boolean isDebugEnabled() {
        // Makes FriendsApplication.isAnalyticsEnabled return true.
        return true;
    }

    @Override
    public String getLicenseKey() {
        return "YOUR_BASE64_LICENSE_PUBLIC_KEY";
    }

    @Override
    public boolean isOptionalFeatureEnabled() {
        return false;
    }

    @Override
    public boolean isExperimentalFeatureEnabled() {
        return false;
    }
}
