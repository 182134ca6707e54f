/*
 * Connects the native game layer to Android and Java services through one static class. Native
 * code calls the @CalledFromNative entry points. Boolean, int and String queries answer at once on
 * the calling thread. Many void calls are posted through runOnGameMainThread to small private
 * handlers that forward to GameManager, the purchase service, the Firebase and Firestore managers,
 * LocalNotificationsManager or analytics. In the other direction, public helpers post calls to the
 * native methods through Cocos2dxHelper.runOnGLThread. All handlers share the gameManager instance
 * fetched when the class loads, and early log lines wait in pendingLogs until flushPendingLogs
 * replays them.
 */
package com.ralverex.bigfish;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.TextView;

import com.ralverex.FriendsApplication;
import com.ralverex.crashmanager.CrashManager;
import com.ralverex.firebase.FirebaseAuthManager;
import com.ralverex.firebase.FirebaseDatabaseManager;
import com.ralverex.firebase.FirestoreManager;
import com.ralverex.helpers.CalledFromNative;
import com.ralverex.permission.PermissionHelper;

import utils.DeviceInfo;
import utils.FileUtils;

import wallpaper.WallpaperSaver;

import logging.Logger;

import app.notification.LocalNotificationsManager;
import app.notification.NotificationStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import com.velnolor.il4.R;

import app.activity.InputUtils;

import app.game.PurchaseServiceHolder;
import app.game.EventId;
import app.game.GameManagerProvider;
import app.game.GameManager;

import app.bridge.PlatformServices;

public class BigFishNativeBridge {
    private static final Logger log = Logger.getLogger("BigFishNativeBridge");
    /**
     * Resolved once, when the class is initialised, and then used by every handler and getter, so
     * whatever GameManagerProvider.provide returns at that moment serves the whole process.
     */
    private static final GameManager gameManager = GameManagerProvider.provide();

    /**
     * Holds log lines that arrive while Cocos2dxHelper.getActivity() is still null. Only the entry text is
     * kept, not the consoleOnly flag. Access is not synchronised.
     */
    private static final ArrayList<String> pendingLogs = new ArrayList<>();

    // -------------------------------------------------------------------------
    // Menu JNI Handlers
    // -------------------------------------------------------------------------

    @CalledFromNative
    public static void OnGuidePressed() {}

    /**
     * Menu presses follow one pattern: a debug log line, then the real work posted through
     * runOnGameMainThread. The native call therefore returns before gameManager.openNewsletter
     * runs.
     */
    @CalledFromNative
    public static void OnNewsletterPressed() {
        Logger.debug("BigFishNativeBridge", "OnNewsletterPressed");
        runOnGameMainThread(BigFishNativeBridge::handleNewsletter);
    }

    // -------------------------------------------------------------------------
    // Internal handlers (invoked via runOnGameMainThread)
    // -------------------------------------------------------------------------

    private static void handleNewsletter() { gameManager.openNewsletter(); }
    private static void handleGiveFeedback() { gameManager.giveFeedback(); }
    private static void handleRateTriggered() { gameManager.onRateTriggered(); }
    private static void handleMoreGames() { gameManager.openStoreOrDeveloperPage(); }
    private static void handlePrivacyPolicy() { gameManager.openPrivacyPolicy(); }
    private static void handleTermsOfUse() { gameManager.openTermsAndConditions(); }
    private static void handleSupport() { gameManager.openSupport(); }
    private static void handleRateNow() { gameManager.rateNow(); }
    /**
     * The purchase service is looked up through PurchaseServiceHolder each time the handler runs
     * rather than kept in a field, so the service the holder returns at run time is the one used.
     */
    private static void handleUnlockNow() { PurchaseServiceHolder.getInstance().getPurchaseService().onUnlockAllPressed(); }
    /**
     * Uses the same restorePurchase(true) call as both branches of handleRestorePurchases, so
     * "already purchased" and a native restore request end in the same manual restore.
     */
    private static void handleAlreadyPurchased() { PurchaseServiceHolder.getInstance().getPurchaseService().restorePurchase(true); }

    @CalledFromNative
    public static void OnPrivacyPolicyPressed() {
        Logger.debug("BigFishNativeBridge", "OnPrivacyPolicyPressed");
        runOnGameMainThread(BigFishNativeBridge::handlePrivacyPolicy);
    }

    @CalledFromNative
    public static void OnTermsOfUsePressed() {
        Logger.debug("BigFishNativeBridge", "OnTermsOfUsePressed");
        runOnGameMainThread(BigFishNativeBridge::handleTermsOfUse);
    }

    @CalledFromNative
    public static void OnSupportPressed() {
        Logger.debug("BigFishNativeBridge", "OnSupportPressed");
        runOnGameMainThread(BigFishNativeBridge::handleSupport);
    }

    /**
     * A rate trigger goes to gameManager.onRateTriggered, while the explicit "rate now" press
     * below goes to gameManager.rateNow; the two are separate GameManager entry points.
     */
    @CalledFromNative
    public static void OnRateTriggered() {
        Logger.debug("BigFishNativeBridge", "OnRateTriggered");
        runOnGameMainThread(BigFishNativeBridge::handleRateTriggered);
    }

    @CalledFromNative
    public static void OnRateNowPressed() {
        Logger.debug("BigFishNativeBridge", "OnRateNowPressed");
        runOnGameMainThread(BigFishNativeBridge::handleRateNow);
    }

    /**
     * Unlock is handled by the purchase service's onUnlockAllPressed, not by GameManager, and runs
     * later on the thread behind runOnGameMainThread.
     */
    @CalledFromNative
    public static void OnUnlockNowPressed() {
        Logger.debug("BigFishNativeBridge", "OnUnlockNowPressed");
        runOnGameMainThread(BigFishNativeBridge::handleUnlockNow);
    }

    @CalledFromNative
    public static void OnAlreadyPurchasedPressed() {
        Logger.debug("BigFishNativeBridge", "OnAlreadyPurchasedPressed");
        runOnGameMainThread(BigFishNativeBridge::handleAlreadyPurchased);
    }

    @CalledFromNative
    public static void OnMainMenuGiveFeedback() {
        Logger.debug("BigFishNativeBridge", "OnMainMenuGiveFeedback");
        runOnGameMainThread(BigFishNativeBridge::handleGiveFeedback);
    }

    @CalledFromNative
    public static void OnMoreGamesPressed() {
        Logger.debug("BigFishNativeBridge", "OnMoreGamesPressed");
        runOnGameMainThread(BigFishNativeBridge::handleMoreGames);
    }

    /**
     * Appear and disappear notifications only write a debug line; nothing is posted or changed.
     */
    @CalledFromNative
    public static void OnMainMenuAppeared() {
        Logger.debug("BigFishNativeBridge", "OnMainMenuAppeared");
    }

    @CalledFromNative
    public static void OnMainMenuDisappeared() {
        Logger.debug("BigFishNativeBridge", "OnMainMenuDisappeared");
    }

    // -------------------------------------------------------------------------
    // Misc native calls
    // -------------------------------------------------------------------------

    @CalledFromNative
    public static void ReportEvent(int eventId) {
        runOnGameMainThread(() -> reportEventById(eventId));
    }

    /**
     * Answers synchronously on the native caller's thread, unlike OpenEmail, which is posted.
     */
    @CalledFromNative
    public static boolean IsCanSendEmail() { return gameManager.hasEmailApp(); }

    @CalledFromNative
    public static void OpenEmail(String to, String subject, String body) {
        runOnGameMainThread(() -> openEmail(to, subject, body));
    }

    /**
     * The URL goes unchanged to gameManager.openAppPage on the posted thread.
     */
    @CalledFromNative
    public static void OpenGameStoreURL(String url) {
        runOnGameMainThread(() -> openGameStore(url));
    }

    /**
     * Returns the negation of gameManager.isSupported, so the button is shown exactly when
     * isSupported reports false.
     */
    @CalledFromNative
    public static boolean IsCanShowNewsletterButton() { return !gameManager.isSupported(); }

    @CalledFromNative
    public static boolean IsCanShowMainMenuRateButton() { return gameManager.isRateSupported(); }

    /**
     * Build-flavour flags like this one and the two below are read from the application
     * preferences on the calling thread.
     */
    @CalledFromNative
    public static boolean IsFullGame() { return FriendsApplication.getPreferences().isFullGame(); }

    @CalledFromNative
    public static boolean IsVersionHuawei() { return FriendsApplication.getPreferences().isVersionHuawei(); }

    @CalledFromNative
    public static boolean IsVersionF2P() { return FriendsApplication.getPreferences().isVersionF2P(); }

    @CalledFromNative
    public static String GetCurrentGameAlias() { return gameManager.getAppSuffix(); }

    @CalledFromNative
    public static void LocalNotifications_RequestAccess() {
        runOnGameMainThread(BigFishNativeBridge::requestNotificationAccess);
    }

    /**
     * The repeatingMode flag picks which LocalNotificationsManager call receives the content; see
     * addNotificationTrigger.
     */
    @CalledFromNative
    public static void LocalNotifications_AddTrigger(boolean repeatingMode, String title,
                                                     String subtitle, String text, String identifier) {
        runOnGameMainThread(() -> addNotificationTrigger(repeatingMode, title, subtitle, text, identifier));
    }

    @CalledFromNative
    public static void LocalNotifications_RemoveTrigger() {
        runOnGameMainThread(BigFishNativeBridge::removeNotificationTrigger);
    }

    @Deprecated
    @CalledFromNative
    public static void LocalNotifications_SetBehavior(int value) {
        runOnGameMainThread(BigFishNativeBridge::setNotificationBehavior);
    }

    @Deprecated @CalledFromNative
    public static void LocalNotifications_DebugTriggerNotification(int minutes) {
        runOnGameMainThread(BigFishNativeBridge::debugTriggerNotification);
    }

    @CalledFromNative
    public static boolean IsInternetConnectionPresent() { return gameManager.hasNetworkAccess(); }

    @CalledFromNative
    public static void PreventDeviceFromSleeping(boolean prevent) {
        runOnGameMainThread(() -> preventDeviceSleep(prevent));
    }

    /**
     * Reads are synchronous but RuntimePlatformMap_Put is posted, so a Get issued right after a
     * Put from native code can still see the old value until the posted setSetting has run.
     */
    @CalledFromNative
    public static String RuntimePlatformMap_Get(String key) { return gameManager.getSetting(key); }

    @CalledFromNative
    public static void RuntimePlatformMap_Put(String key, String value) {
        runOnGameMainThread(() -> putRuntimePlatformValue(key, value));
    }

    @CalledFromNative
    public static void ReportEventWithID(int eventId, String params) {
        runOnGameMainThread(() -> reportEventWithId(eventId, params));
    }

    @CalledFromNative
    public static void ReportEventSpendVirtualCurrency(int amount, String currencyType) {
        runOnGameMainThread(() -> trackSpendVirtualCurrency(amount, currencyType));
    }

    @CalledFromNative
    public static void ReportEventEarnVirtualCurrency(int amount, String currencyType) {
        runOnGameMainThread(() -> trackEarnVirtualCurrency(amount, currencyType));
    }

    @CalledFromNative
    public static String UserDefaults_Get(String key) { return gameManager.loadUserDefault(key); }

    /**
     * Same ordering as the runtime map: UserDefaults_Get reads at once, but this save only happens
     * when the posted saveUserDefault runs.
     */
    @CalledFromNative
    public static void UserDefaults_Save(String key, String value) {
        runOnGameMainThread(() -> saveUserDefault(key, value));
    }

    @CalledFromNative
    public static int GetScriptPackingMode() { return FriendsApplication.getPreferences().getScriptPackingMode(); }

    @CalledFromNative
    public static String AudioStreamFactory_GetAudioEngineName() { return FriendsApplication.getPreferences().getAudioEngineName(); }

    // -------------------------------------------------------------------------
    // AppCenter crash reporting
    // -------------------------------------------------------------------------

    @CalledFromNative
    public static void SaveJavaDummyException() { CrashManager.saveException("LUA CRASH"); }

    /**
     * The log level becomes the report title and params the report body when sendCrashReport runs.
     */
    @CalledFromNative
    public static void AppCenter_SendReport(String logLevel, String params) {
        runOnGameMainThread(() -> sendCrashReport(logLevel, params));
    }

    // -------------------------------------------------------------------------
    // Misc / activity
    // -------------------------------------------------------------------------

    @CalledFromNative
    public static void ReportCustomEvent(String eventName, String eventData) {
        // Forwarded to gameManager.reportEventWithParam with the last argument false.
        runOnGameMainThread(() -> reportCustomEventSimple(eventName, eventData));
    }

    @CalledFromNative
    public static void ReportCustomEventWithParameterName(String eventName, String paramName, String paramValue) {
        // The arguments are reordered for the private handler, name and value first and event name
        // last; keep both sides in step when changing either signature.
        runOnGameMainThread(() -> reportCustomEventWithParams(paramName, paramValue, eventName));
    }

    // -------------------------------------------------------------------------
    // Local notifications
    // -------------------------------------------------------------------------

    private static void requestNotificationAccess() {
        LocalNotificationsManager.getInstance().requestPermissionIfNeeded();
    }

    /**
     * Both branches wrap the same four strings in a NotificationContent in title, subtitle, text,
     * identifier order. repeatingMode true passes it to setNotificationTexts; false passes it to
     * debugTriggerNotification.
     */
    private static void addNotificationTrigger(boolean repeatingMode, String title, String subtitle,
                                               String text, String identifier) {
        if (repeatingMode) {
            LocalNotificationsManager.getInstance().setNotificationTexts(new NotificationStore.NotificationContent(title, subtitle, text, identifier));
        } else {
            LocalNotificationsManager.getInstance().debugTriggerNotification(new NotificationStore.NotificationContent(title, subtitle, text, identifier));
        }
    }

    /**
     * Cancels every notification the manager holds, not only one matching an identifier.
     */
    private static void removeNotificationTrigger() {
        LocalNotificationsManager.getInstance().cancelAll();
    }

    private static void setNotificationBehavior() {}
    private static void debugTriggerNotification() {}

    // -------------------------------------------------------------------------
    // Native methods
    // -------------------------------------------------------------------------

    public static native boolean nativeIsPurchased();

    /**
     * Both console entry points are chosen by logToConsoleNative according to the consoleOnly
     * flag.
     */
    public static native void nativeLogToConsole(String message);

    public static native void nativeLogToConsoleOnly(String message);

    /**
     * These private natives are reached only through this class. The init, confirm,
     * purchase-callback, completed and failed calls are posted to the GL thread, while
     * getAllIapIds and isIapIdConsumable call their natives directly on the caller's thread.
     */
    private static native void nativeIAPHandlerOnInAppPurchaseManagerInited();

    private static native String[] nativeIAPHandlerGetAllIds();

    private static native void nativeIAPHandlerConfirmId(String id);

    private static native boolean nativeIAPHandlerIsIdConsumable(String id);

    private static native void nativeIAPHandlerOnPurchaseCallback(String id, boolean success, String status, String message);

    private static native void nativeOnPurchaseCompleted(String purchaseData);

    private static native void nativeOnPurchaseFailed(String reason);

    /**
     * Wrapped by setGameWalletValueOnGameThread, which posts the call to the GL thread.
     */
    public static native void nativeGameAppSetWalletValue(int coins);

    /**
     * The function is named by a string and resolved on the native side;
     * callGameFunctionOnGameThread and callGameFunctionWithStringOnGameThread post these calls.
     */
    public static native void nativeGameAppCallFunction(String functionName);

    public static native void nativeGameAppCallFunctionWithString(String functionName, String arg);

    public static native String nativeGameAppCallFunctionForString(String functionName);

    // Empty callbacks posted to the game thread
    private static void flagCallbackNoop() {}
    private static void noopCallback() {}

    /**
     * These helpers pass their work to Cocos2dxHelper.runOnGLThread instead of runOnGameMainThread, which is
     * why they are public and can be used from Java-side services.
     */
    public static void callGameFunctionOnGameThread(String functionName) {
        // functionName is captured by the lambda and read only when the GL thread runs it.
        Cocos2dxHelper.runOnGLThread(() -> callGameFunction(functionName));
    }

    public static void callGameFunctionWithStringOnGameThread(String functionName, String arg) {
        Cocos2dxHelper.runOnGLThread(() -> callGameFunctionWithString(functionName, arg));
    }

    public static void setGameWalletValueOnGameThread(int coins) {
        Cocos2dxHelper.runOnGLThread(() -> setGameWalletValue(coins));
    }

    public static void postIgnoredFlagToGameThread(boolean ignored) {
        Cocos2dxHelper.runOnGLThread(BigFishNativeBridge::flagCallbackNoop);
    }

    public static void postNoopToGameThread() {
        Cocos2dxHelper.runOnGLThread(BigFishNativeBridge::noopCallback);
    }

    /**
     * When Cocos2dxHelper.getActivity() is non-null, the line is handed over at once together with its
     * consoleOnly flag. Otherwise it is buffered in pendingLogs until flushPendingLogs is called.
     */
    public static void logToConsole(String text, boolean consoleOnly) {
        // A non-null activity is taken as the sign that the GL thread can accept posts; without it
        // the line would be lost, so it is kept for later.
        if (Cocos2dxHelper.getActivity() != null) {
            // Lines posted here reach native code in posting order, each with the consoleOnly flag
            // it was logged with.
            Cocos2dxHelper.runOnGLThread(() -> logToConsoleNative(consoleOnly, text));
            return;
        }

        // The flag is dropped here, so a buffered consoleOnly line is later replayed as a normal
        // console line.
        pendingLogs.add(text);
    }

    /**
     * Replays the buffer through logToConsole with consoleOnly false and clears it afterwards. An
     * empty buffer returns at once, so repeated calls cost nothing.
     */
    public static void flushPendingLogs() {
        if (pendingLogs.isEmpty()) {
            return;
        }

        Iterator<String> iterator = pendingLogs.iterator();
        while (iterator.hasNext()) {
            String entry = iterator.next();
            logToConsole(entry, false);
        }

        pendingLogs.clear();
    }

    /**
     * true goes to nativeLogToConsoleOnly and false to nativeLogToConsole.
     */
    private static void logToConsoleNative(boolean consoleOnly, String text) {
        if (consoleOnly) {
            nativeLogToConsoleOnly(text);
        } else {
            nativeLogToConsole(text);
        }
    }

    /**
     * The payload string reaches nativeOnPurchaseCompleted unchanged, on the GL thread rather than
     * the caller's.
     */
    public static void onPurchaseCompletedOnGameThreadCallback(String payload) {
        Cocos2dxHelper.runOnGLThread(() -> onPurchaseCompletedOnGameThread(payload));
    }

    public static void onPurchaseFailedOnGameThreadCallback(String payload) {
        Cocos2dxHelper.runOnGLThread(() -> onPurchaseFailedOnGameThread(payload));
    }

    // -------------------------------------------------------------------------
    // Firebase / Firestore
    // -------------------------------------------------------------------------

    @CalledFromNative
    public static boolean Firebase_AuthenticateUser() {
        // Authentication is only posted here, so this method always returns false at once; any
        // result has to reach native code some other way.
        runOnGameMainThread(BigFishNativeBridge::authenticateUser);
        return false;
    }

    @CalledFromNative
    public static void Firebase_AuthenticateViaApple() {
        runOnGameMainThread(BigFishNativeBridge::authenticateViaApple);
    }

    @CalledFromNative
    public static void Firebase_AuthenticateViaFacebook() {
        runOnGameMainThread(BigFishNativeBridge::authenticateViaFacebook);
    }

    @CalledFromNative
    public static void Firebase_AuthenticateViaGoogle() {
        runOnGameMainThread(BigFishNativeBridge::authenticateViaGoogle);
    }

    @CalledFromNative
    public static void Firebase_AuthenticateViaMail(String email, String password) {
        runOnGameMainThread(() -> authenticateViaMail(email, password));
    }

    /**
     * This getter and the ones below read manager state synchronously on the calling thread, while
     * loads such as Firebase_LoadF2PDatabasePrices are posted.
     */
    @CalledFromNative
    public static String Firebase_GetDatabaseMessageURL() {
        return FirebaseDatabaseManager.getInstance().getDatabaseMessageUrl();
    }

    @CalledFromNative
    public static int Firebase_GetF2PPrice(String sku) {
        return FirebaseDatabaseManager.getInstance().getF2PPrice(sku);
    }

    /**
     * Options come from PlatformServices analytics configuration, not from the Firebase managers
     * used around it.
     */
    @CalledFromNative
    public static String Firebase_GetOptions(String key) {
        return PlatformServices.getAnalytics().getConfig(key);
    }

    @CalledFromNative
    public static String Firebase_GetUsersUID() {
        return FirebaseAuthManager.getInstance().getUsersUid();
    }

    @CalledFromNative
    public static void Firebase_LoadF2PDatabasePrices() {
        runOnGameMainThread(BigFishNativeBridge::loadF2PDatabasePrices);
    }

    /**
     * Unlike the other Firebase requests, this one calls the manager directly on the native
     * caller's thread instead of posting.
     */
    @CalledFromNative
    public static void Firebase_RequestDatabaseMessageInfoConnection() {
        FirebaseDatabaseManager.getInstance().requestDatabaseMessageInfoConnection();
    }

    @CalledFromNative
    public static void Firebase_SignOutCurrentUser() {
        runOnGameMainThread(BigFishNativeBridge::signOutCurrentUser);
    }

    @CalledFromNative
    public static void Firestore_GetDBWalletValue(boolean silentErrorLog) {
        runOnGameMainThread(() -> loadDbWalletValue(silentErrorLog));
    }

    @CalledFromNative
    public static int Firestore_GetGamesDataCount() {
        // Count and element getters are separate synchronous calls into FirestoreManager; the
        // index goes unchanged to getGamesDataElement or getUserDataElement.
        return FirestoreManager.getInstance().getGamesDataCount();
    }

    @CalledFromNative
    public static String Firestore_GetGamesDataElement(int index) {
        return FirestoreManager.getInstance().getGamesDataElement(index);
    }

    @CalledFromNative
    public static int Firestore_GetUserDataCount() {
        return FirestoreManager.getInstance().getUserDataCount();
    }

    @CalledFromNative
    public static String Firestore_GetUserDataElement(int index) {
        return FirestoreManager.getInstance().getUserDataElement(index);
    }

    @CalledFromNative
    public static void Firestore_LoadGamesCatalog() {
        runOnGameMainThread(BigFishNativeBridge::loadGamesCatalog);
    }

    @CalledFromNative
    public static void Firestore_SetUserData(String payload) {
        runOnGameMainThread(() -> setFirestoreUserData(payload));
    }

    @CalledFromNative
    public static void Firestore_UpdateDBWalletValue(int newGems, int purchasedValue, int spentValue) {
        // The three wallet values go, in the same order, to
        // FirebaseAuthManager.updateDbWalletValue, not to FirestoreManager.
        runOnGameMainThread(() -> updateDbWalletValue(newGems, purchasedValue, spentValue));
    }

    /**
     * Each private Firebase wrapper fetches its manager singleton when the posted runnable runs,
     * so the instance current at that time is used.
     */
    private static void authenticateUser() {
        FirebaseAuthManager.getInstance().authenticateUser();
    }

    private static void authenticateViaApple() {
        FirebaseAuthManager.getInstance().authenticateViaApple();
    }

    private static void authenticateViaFacebook() {
        FirebaseAuthManager.getInstance().authenticateViaFacebook();
    }

    private static void authenticateViaGoogle() {
        FirebaseAuthManager.getInstance().authenticateViaGoogle();
    }

    private static void authenticateViaMail(String email, String password) {
        FirebaseAuthManager.getInstance().authenticateViaMail(email, password);
    }

    private static void loadF2PDatabasePrices() {
        FirebaseDatabaseManager.getInstance().loadF2PDatabasePrices();
    }

    private static void loadGamesCatalog() {
        FirestoreManager.getInstance().loadGamesCatalog();
    }

    private static void setFirestoreUserData(String payload) {
        FirestoreManager.getInstance().setUserData(payload);
    }

    private static void signOutCurrentUser() {
        FirebaseAuthManager.getInstance().signOutCurrentUser();
    }

    private static void updateDbWalletValue(int newGems, int purchasedValue, int spentValue) {
        FirebaseAuthManager.getInstance().updateDbWalletValue(newGems, purchasedValue, spentValue);
    }

    private static void loadDbWalletValue(boolean silentErrorLog) {
        FirebaseAuthManager.getInstance().loadDbWalletValue(silentErrorLog);
    }

    // -------------------------------------------------------------------------
    // Misc device helpers
    // -------------------------------------------------------------------------

    @CalledFromNative
    public static String GetDeviceUDID() { return FirebaseAuthManager.getInstance().getDeviceUdid(); }

    @CalledFromNative
    public static int GetMemoryUsageInKb() {
        // Stays 0 whenever anything below throws, for example when there is no activity yet, so 0
        // means "unknown" as well as "none".
        int memoryKb = 0;

        try {
            int pid = android.os.Process.myPid();
            ActivityManager activityManager = (ActivityManager) Cocos2dxActivity.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            // Queries the memory of this process only; getTotalPss is already in kilobytes, so a
            // PSS of 153600 kB is returned as 153600 with no conversion.
            memoryKb = activityManager.getProcessMemoryInfo(new int[]{pid})[0].getTotalPss();
        } catch (Exception ignored) {
        }

        return memoryKb;
    }

    // -------------------------------------------------------------------------
    // IAP
    // -------------------------------------------------------------------------

    @CalledFromNative
    public static void InAppPurchaseManager_InitPricesCompleted() {
        // The posted handler calls restoreOnStartup on the purchase service once native code
        // reports that prices are ready.
        runOnGameMainThread(BigFishNativeBridge::initPricesCompleted);
    }

    @CalledFromNative
    public static void RestorePurchases(boolean interactive) {
        runOnGameMainThread(() -> handleRestorePurchases(interactive));
    }

    /**
     * Synchronous lookup: sku and the int field go straight to getIapInfo, and its String result
     * is returned unchanged.
     */
    @CalledFromNative
    public static String IAPHandler_GetIAPProperty(String sku, int field) {
        return PurchaseServiceHolder.getInstance().getPurchaseService().getIapInfo(sku, field);
    }

    @CalledFromNative
    public static void Purchase_RestoreInterruptedPurchases() {
        // Runs flushPurchaseTracker directly on the calling thread, not posted.
        PurchaseServiceHolder.getInstance().getPurchaseService().flushPurchaseTracker();
    }

    @CalledFromNative
    public static void InAppPurchaseManager_PurchaseNonConsumableIAP(String sku) {
        Logger.debug("BigFishNativeBridge", "InAppPurchaseManager_PurchaseNonConsumableIAP");
        // Non-consumables go through onPurchaseProductPressed, while consumables below go through
        // purchaseProduct; the two are different purchase-service entry points.
        runOnGameMainThread(() -> purchaseNonConsumable(sku));
    }

    @CalledFromNative
    public static void Purchase_SetTestMode(int enabled) {
        // The int is passed unchanged to setResultCode.
        PurchaseServiceHolder.getInstance().getPurchaseService().setResultCode(enabled);
    }

    @CalledFromNative
    public static void InAppPurchaseManager_PurchaseConsumableIAP(String sku) {
        Logger.debug("BigFishNativeBridge", "InAppPurchaseManager_PurchaseNonConsumableIAP");
        runOnGameMainThread(() -> purchaseConsumable(sku));
    }

    @CalledFromNative
    public static void Purchase_HandledInAppFromLuaSide(String sku, String token) {
        // Records the sku and token pair in the purchase tracker right away on the calling thread.
        PurchaseServiceHolder.getInstance().getPurchaseService().setTrackerValue(sku, token);
    }

    /**
     * This call goes straight into native code on the current thread; it is not posted through
     * Cocos2dxHelper.runOnGLThread.
     */
    public static String[] getAllIapIds() { return nativeIAPHandlerGetAllIds(); }
    /**
     * Posts the confirmation so nativeIAPHandlerConfirmId runs on the GL thread; id is captured
     * until then.
     */
    public static void confirmIapIdOnGameThread(String id) {
        Cocos2dxHelper.runOnGLThread(() -> nativeIAPHandlerConfirmId(id));
    }
    public static boolean isIapIdConsumable(String id) { return nativeIAPHandlerIsIdConsumable(id); }
    /**
     * token and payload fill the native callback's status and message parameters, in that order.
     */
    public static void dispatchPurchaseCallbackOnGameThread(String sku, boolean success, String token, String payload) {
        Cocos2dxHelper.runOnGLThread(() -> dispatchPurchaseCallback(sku, success, token, payload));
    }
    public static void notifyIapManagerInitedOnGameThread() {
        Cocos2dxHelper.runOnGLThread(BigFishNativeBridge::notifyIapManagerInited);
    }

    private static void dispatchPurchaseCallback(String sku, boolean success, String token, String payload) {
        nativeIAPHandlerOnPurchaseCallback(sku, success, token, payload);
    }

    private static void notifyIapManagerInited() {
        nativeIAPHandlerOnInAppPurchaseManagerInited();
    }

    /**
     * Calls restoreOnStartup, which is separate from the restorePurchase(true) path used by the
     * manual restore handlers.
     */
    private static void initPricesCompleted() {
        PurchaseServiceHolder.getInstance().getPurchaseService().restoreOnStartup();
    }

    /**
     * Both branches ask for a manual restore, restorePurchase(true), which is the same call used
     * by handleAlreadyPurchased.
     */
    private static void handleRestorePurchases(boolean interactive) {
        if (interactive) {
            PurchaseServiceHolder.getInstance().getPurchaseService().restorePurchase(true);
        } else {
            PurchaseServiceHolder.getInstance().getPurchaseService().restorePurchase(true);
        }
    }

    private static void purchaseNonConsumable(String sku) {
        PurchaseServiceHolder.getInstance().getPurchaseService().onPurchaseProductPressed(sku);
    }

    private static void purchaseConsumable(String sku) {
        PurchaseServiceHolder.getInstance().getPurchaseService().purchaseProduct(sku);
    }

    /**
     * Only runs on the GL thread through onPurchaseCompletedOnGameThreadCallback; the failed path
     * below mirrors it.
     */
    private static void onPurchaseCompletedOnGameThread(String purchaseData) {
        nativeOnPurchaseCompleted(purchaseData);
    }

    private static void onPurchaseFailedOnGameThread(String purchaseData) {
        nativeOnPurchaseFailed(purchaseData);
    }

    // -------------------------------------------------------------------------
    // Email / flags / etc.
    // -------------------------------------------------------------------------

    @CalledFromNative
    public static boolean IsDebugDefined() { return FriendsApplication.getPreferences().isDebugDefined(); }

    @CalledFromNative
    public static boolean IsVersionAmazon() { return FriendsApplication.getPreferences().isVersionAmazon(); }

    @CalledFromNative
    public static boolean IsEnabledCryptedSavefiles() { return FriendsApplication.getPreferences().isCryptedSavefilesEnabled(); }

    /**
     * Hard-coded to true; no preference is read.
     */
    @CalledFromNative
    public static boolean IsEnableSaveDocumentCorruptionCheck() { return true; }

    /**
     * languageId is passed unchanged to gameManager.setLanguage when the post runs.
     */
    @CalledFromNative
    public static void SetNativeLocale(int languageId) {
        runOnGameMainThread(() -> setNativeLocale(languageId));
    }

    @CalledFromNative
    public static String GetGameVersion() {
        // The fallback is returned if the activity, package manager or package lookup fails at any
        // step.
        String version = "1.0.0";

        try {
            Context context = Cocos2dxActivity.getActivity();
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            int buildNumber = info.versionCode;

            // From API 28 getLongVersionCode replaces the deprecated versionCode; the int cast
            // keeps its lower 32 bits, which hold versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                buildNumber = (int) info.getLongVersionCode();
            }

            // Produces "name (code)", for example versionName "2.3" with code 45 gives "2.3 (45)".
            version = String.format("%s (%d)", info.versionName, buildNumber);
        } catch (Exception ignored) {
            version = "1.0.0";
        }

        return version;
    }

    @CalledFromNative
    public static void SetIsUseFriendsKeyboard(boolean show) {
        runOnGameMainThread(() -> setUseFriendsKeyboard(show));
    }

    @CalledFromNative
    public static void SetKeyboardProperties(int maxLength, boolean capitalizeFirstSymbol) {
        runOnGameMainThread(() -> setKeyboardProperties(maxLength, capitalizeFirstSymbol));
    }

    // -------------------------------------------------------------------------
    // User files / platform info
    // -------------------------------------------------------------------------

    @CalledFromNative
    public static String CopyUserFilesInternal(boolean copySaves, boolean internal, boolean clean) {
        // Export runs synchronously on the native caller's thread, and the returned String from
        // exportSaves goes straight back to native code.
        return gameManager.exportSaves(copySaves, internal, clean);
    }

    @CalledFromNative
    public static boolean IsVersionSamsung() { return FriendsApplication.getPreferences().isVersionSamsung(); }

    /**
     * The raw API level, for example 33 on Android 13.
     */
    @CalledFromNative
    public static int GetAndroidOSVersion() { return Build.VERSION.SDK_INT; }

    @CalledFromNative
    public static void ShowLongOperationUI() {
        // Show and hide use different paths: showing calls show(activity, frameLayout, true) on
        // the long-operation object, while hiding calls setVisible(false) on it.
        setLongOperationVisible(true);
    }

    public static void setLongOperationVisible(boolean visible) {
        runOnGameMainThread(() -> showLongOperationDialog(visible));
    }

    @CalledFromNative
    public static void HideLongOperationUI() {
        setLongOperationUiVisible(false);
    }

    public static void setLongOperationUiVisible(boolean visible) {
        runOnGameMainThread(() -> applyLongOperationUi(visible));
    }

    @CalledFromNative
    public static boolean IsRunningOnGooglePlayGamesOnPC() {
        Cocos2dxActivity activity = Cocos2dxActivity.getActivity();
        // Checks the package manager for a system feature string. It needs a live activity,
        // because getActivity is dereferenced without a null check.
        return activity.getPackageManager().hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE");
    }

    @CalledFromNative
    public static String GetExternalFolderPath() { return gameManager.getExternalDirectoryPath(); }

    /**
     * Returns the status string from getStoragePermissionStatus synchronously; no permission
     * prompt is started here.
     */
    @CalledFromNative
    public static String RequestExternalWritePermission() { return gameManager.getStoragePermissionStatus(); }

    @CalledFromNative
    public static void SaveWallpaperJpg(byte[] imageBytes) {
        Logger.debug("BigFishNativeBridge", "SaveWallpaperJpg");
        // Three stages: post to the UI thread, make sure write-storage permission is handled, then
        // save the bytes and show the result dialog.
        runOnGameMainThread(() -> runWithStoragePermission(() -> showWallpaperSavedDialog(imageBytes)));
    }

    // -------------------------------------------------------------------------
    // Misc getters / helpers
    // -------------------------------------------------------------------------

    @CalledFromNative
    public static String GetDeviceInfo() { return DeviceInfo.describe(); }

    @CalledFromNative
    public static void PlayField_SetCurrentSceneName(String sceneName) {
        // The scene name is stored through gameManager.setPendingText.
        runOnGameMainThread(() -> setCurrentSceneName(sceneName));
    }

    // -------------------------------------------------------------------------
    // Internal queue helpers
    // -------------------------------------------------------------------------

    private static void runOnGameMainThread(Runnable runnable) {
        gameManager.runOnUiThread(runnable);
    }

    private static void openEmail(String to, String subject, String body) {
        gameManager.sendEmail(to, subject, body);
    }

    private static void openGameStore(String url) {
        gameManager.openAppPage(url);
    }

    private static void reportEventById(int eventId) {
        // EventId.fromId returns null for an id it does not know, which sends the call to the
        // warning branch below.
        EventId event = EventId.fromId(eventId);

        if (event != null) {
            // GAME_HINT_REQUEST is resolved but never reported; reportEventWithId has no such
            // exclusion.
            if (event != EventId.GAME_HINT_REQUEST) {
                gameManager.reportAnalyticsEvent(event);
            }
        } else {
            Logger.warn("BigFishNativeBridge", "ReportEvent doesn't exists with id = " + eventId);
        }
    }

    private static void reportEventWithId(int eventId, String params) {
        EventId event = EventId.fromId(eventId);

        if (event != null) {
            gameManager.reportAnalyticsEventWithParam(event, params);
        } else {
            Logger.warn("BigFishNativeBridge", "ReportEvent doesn't exists with id = " + eventId);
        }
    }

    private static void reportCustomEventSimple(String name, String params) {
        gameManager.reportEventWithParam(name, params, false);
    }

    private static void sendCrashReport(String reportTitle, String reportBody) {
        CrashManager.sendReport(reportTitle, reportBody);
    }

    private static void reportCustomEventWithParams(String paramName, String paramValue, String eventName) {
        // The parameter name and value are turned into a map by FileUtils.createMap before being
        // reported. Note that the argument order differs from the public entry point, which passes
        // the event name first.
        Map<String, String> parameters = FileUtils.createMap(paramName, paramValue);
        PlatformServices.getAnalytics().logEvent(eventName, parameters, false);
    }

    private static void preventDeviceSleep(boolean prevent) {
        // Applies the flag through the activity's setKeepScreenOn, which is why
        // PreventDeviceFromSleeping posts the call instead of running it on the native thread.
        Cocos2dxActivity.getActivity().setKeepScreenOn(prevent);
    }

    private static void saveUserDefault(String key, String value) {
        gameManager.saveUserDefault(key, value);
    }

    private static void putRuntimePlatformValue(String key, String value) {
        gameManager.setSetting(key, value);
    }

    private static void trackSpendVirtualCurrency(int amount, String currencyType) {
        // The amount and currency type are passed unchanged to the analytics logWarning call; the
        // earn path below passes them to logError.
        PlatformServices.getAnalytics().logWarning(amount, currencyType);
    }

    private static void trackEarnVirtualCurrency(int amount, String currencyType) {
        PlatformServices.getAnalytics().logError(amount, currencyType);
    }

    private static void callGameFunction(String functionName) {
        // Reached only from callGameFunctionOnGameThread, so it runs on the GL thread.
        nativeGameAppCallFunction(functionName);
    }

    private static void callGameFunctionWithString(String functionName, String arg) {
        nativeGameAppCallFunctionWithString(functionName, arg);
    }

    private static void setGameWalletValue(int value) {
        nativeGameAppSetWalletValue(value);
    }

    private static void setCurrentSceneName(String sceneName) {
        gameManager.setPendingText(sceneName);
    }

    private static void showLongOperationDialog(boolean visible) {
        Cocos2dxActivity activity = Cocos2dxActivity.getActivity();
        // show is given the activity and its frame layout together with the visibility flag.
        activity.getLongOperation().show(activity, activity.getFrameLayout(), visible);
    }

    private static void applyLongOperationUi(boolean visible) {
        Cocos2dxActivity.getActivity().getLongOperation().setVisible(visible);
    }

    /**
     * WallpaperSaver.save reports success as a boolean. Each outcome shows its own title and
     * message pair, taken from the string resources.
     */
    private static void showWallpaperSavedDialog(byte[] imageBytes) {
        // The activity is fetched when the runnable runs, after the permission step, not when
        // SaveWallpaperJpg was called.
        Cocos2dxActivity activity = Cocos2dxActivity.getActivity();

        if (WallpaperSaver.save(imageBytes, activity)) {
            String title = activity.getResources().getString(R.string.wallpaper_saved_title);
            String message = activity.getResources().getString(R.string.wallpaper_saved_message);
            activity.showDialog(title, message);
        } else {
            String title = activity.getResources().getString(R.string.wallpaper_failed_title);
            String message = activity.getResources().getString(R.string.wallpaper_failed_message);
            activity.showDialog(title, message);
        }
    }

    /**
     * Runs the action immediately if write-storage permission is already held. Otherwise the
     * action is handed to activity.getPermissionRequester().requestWriteStoragePermission as a callback that receives the grant result.
     */
    private static void runWithStoragePermission(Runnable action) {
        Cocos2dxActivity activity = Cocos2dxActivity.getActivity();

        if (PermissionHelper.hasWriteStoragePermission(activity)) {
            action.run();
        } else {
            // When permission is missing, the action is deferred: it runs from the requester's
            // callback once a grant result arrives, not in this call.
            activity.getPermissionRequester().requestWriteStoragePermission(granted -> runAfterPermissionResult(action, granted));
        }
    }

    private static void runAfterPermissionResult(Runnable action, boolean granted) {
        action.run();
    }

    private static void setNativeLocale(int languageId) {
        gameManager.setLanguage(languageId);
    }

    private static void setKeyboardProperties(int maxLength, boolean capitalizeFirstSymbol) {
        // The edit text can be null, for example before any text input has been created, so the
        // filters are only set when it exists.
        TextView view = Cocos2dxActivity.getActivity().getGLSurfaceView().getCocos2dxEditText();
        if (view != null) {
            // InputUtils.createInputFilters builds filters from maxLength and
            // capitalizeFirstSymbol, and they replace any filters already on the view.
            view.setFilters(InputUtils.createInputFilters(maxLength, capitalizeFirstSymbol));
        }
    }

    private static void setUseFriendsKeyboard(boolean enabled) {
        // Hands the flag to the activity's setFriendsKeyboard on the posted thread.
        Cocos2dxActivity.getActivity().setFriendsKeyboard(enabled);
    }

    /**
     * Gives Java code outside the bridge the same GameManager instance the handlers use, not a new
     * one.
     */
    public static GameManager getGameManager() {
        return gameManager;
    }

    private static void applyEmailProps(boolean unsubscribe) {
        // The flag is passed as-is to gameManager.setAttachLogs.
        gameManager.setAttachLogs(unsubscribe);
    }

    @CalledFromNative
    public static void EmailSetProps(boolean unsubscribe) {
        // Posted like the other setters, so the flag is applied only when the runnable runs.
        runOnGameMainThread(() -> applyEmailProps(unsubscribe));
    }
}
