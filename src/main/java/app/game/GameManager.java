/*
 * The game's calls into Java, as the bridge hands them on: links and store pages, email, settings
 * and user defaults, save export, analytics events, pending text and dialogs. Because it extends
 * LifecycleListener, an implementation can also receive the game activity's lifecycle once
 * registered with LifecycleUtils. GameManagerProvider supplies NativeToJavaFunctions as the
 * implementation.
 */
package app.game;

import app.activity.LifecycleListener;

/**
 * The game's calls into Java, as BigFishNativeBridge hands them on.
 */
public interface GameManager extends LifecycleListener {

    void openNewsletter();

    void openSupport();

    void giveFeedback();

    void rateNow();

    void onRateTriggered();

    String callFunctionForString(String functionName);

    void openStoreOrDeveloperPage();

    void openPrivacyPolicy();

    void openTermsAndConditions();

    void openAppPage(String path);

    boolean hasEmailApp();

    void sendEmail(String email, String subject, String body);

    void setAttachLogs(boolean attachLogs);

    boolean isSupported();

    boolean isRateSupported();

    String getAppSuffix();

    boolean hasNetworkAccess();

    boolean ensureNetwork(boolean showError);

    String getSetting(String key);

    void setSetting(String key, String value);

    String loadUserDefault(String key);

    void saveUserDefault(String key, String value);

    String exportSaves(boolean copySaves, boolean internal, boolean clean);

    String getExternalDirectoryPath();

    String getStoragePermissionStatus();

    void runOnUiThread(Runnable runnable);

    /**
     * The game sends events as indexes, which EventId.fromId turns into these values, or null when
     * the index is unknown.
     */
    void reportAnalyticsEvent(EventId eventId);

    void reportAnalyticsEventWithParam(EventId eventId, String param);

    void reportEventWithParam(String eventName, String param, boolean visual);

    void setPendingText(String pendingText);

    String getPendingText();

    void showAlertDialog(int message, int title);

    void setLanguage(int lang);
}
