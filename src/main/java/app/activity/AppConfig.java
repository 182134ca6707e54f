package app.activity;

/**
 * The game's configuration; each flavor extends it and FriendsApplication loads the flavor's class
 * named in the manifest. The values here are the defaults.
 */
public class AppConfig {

    /**
     * A flavor subclass overrides only what differs. Title is null here, not empty.
     */
    public String getNotificationTitle() {
        return null;
    }

    public String getAssetPackName() {
        return "";
    }

    public String getProductPrefix() {
        return "";
    }

    public boolean isDebugEnabled() {
        return false;
    }

    public String getLicenseKey() {
        return "";
    }

    public boolean isOptionalFeatureEnabled() {
        return false;
    }

    public boolean isExperimentalFeatureEnabled() {
        return false;
    }

    public boolean isRatingEnabled() {
        return false;
    }

    public boolean isAnalyticsEnabled() {
        return false;
    }

    public boolean isVibrationEnabled() {
        return false;
    }

    public boolean isTestMode() {
        return false;
    }

    /** Time between two rating prompts, in milliseconds: three days. */
    public long getRatingInterval() {
        // 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms. The leading 3L keeps the product in long
        // arithmetic.
        return 3L * 24 * 60 * 60 * 1000;
    }

    public boolean areNotificationsEnabled() {
        // Notifications are the one flag on by default.
        return true;
    }

    /** The flavor's game activity: AppActivity in the package of the flavor's config class. */
    public Class<?> getMainActivityClass() {
        try {
            // Looks AppActivity up in the subclass's package, so a config in a.b opens
            // a.b.AppActivity. A missing class fails startup instead of returning null.
            return Class.forName(getClass().getPackage().getName() + ".AppActivity");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean isFullGame() {
        return false;
    }

    public boolean isVersionHuawei() {
        return false;
    }

    public boolean isVersionF2P() {
        return false;
    }

    public boolean isVersionAmazon() {
        return false;
    }

    public boolean isVersionSamsung() {
        return false;
    }

    public boolean isDebugDefined() {
        return false;
    }

    public boolean isCryptedSavefilesEnabled() {
        return false;
    }

    public int getScriptPackingMode() {
        return 0;
    }

    public String getAudioEngineName() {
        return "OpenSLES";
    }
}
