/*
 * Runs the shared purchase and restore flow for a billing back end, and leaves the store calls to
 * a subclass. Each entry point sets purchaseMode, checks the network, then calls canStartPurchase
 * and only then calls beginPurchase or startRestoreQuery. The subclass reports the outcome through
 * onPurchaseSucceeded or onPurchaseFailed. Both of those use purchaseMode to choose analytics
 * events and the game-thread callback, hide the long-operation UI, and reset the mode to None.
 * When FriendsApplication.isAnalyticsEnabled() is true, products come from the native bridge;
 * otherwise a single unlock product built from the package name is used.
 */
package com.ralverex.bigfishreplacer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.ralverex.FriendsApplication;
import com.ralverex.bigfish.BigFishNativeBridge;

import app.bridge.PlatformServices;

import app.activity.LifecycleUtils;

import app.game.PurchaseService;

import logging.Logger;

import tracking.PurchaseTracker;

import utils.FileUtils;
import utils.ListQuery;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

abstract public class BasePurchaseController implements PurchaseService {
    /**
     * PurchaseController compares resultCode against stateBlocked and stateFinished to stop
     * fulfilment early.
     */
    protected final int stateIdle = 1;
    protected final int stateLoading = 2;
    protected final int stateReady = 3;
    protected final int stateBlocked = 11;
    protected final int stateFinished = 12;

    private final Logger logger = Logger.getLogger("PurchaseControllerBase");

    /**
     * The tracker is bound to this controller, started in onCreate, and fed through
     * flushPurchaseTracker and setTrackerValue.
     */
    protected final PurchaseTracker reporter = new PurchaseTracker(this);

    /**
     * Stays null until onCreate runs, so getRestoreProductId and getProductIds need onCreate first
     * when analytics is disabled.
     */
    private String unlockProductId;
    /**
     * Kept so a purchase deferred by canStartPurchase can resume once product details arrive, and
     * used as the fallback id when a purchase failure is reported.
     */
    protected String pendingProductId;

    /**
     * Set from a system property at startup and again after the first restoreOnStartup, so the
     * automatic restore runs at most once.
     */
    private boolean restoreDisabled;
    private final Handler handler = new Handler();

    protected int resultCode;

    /**
     * Drives both reporting and callbacks: None means no user action, RestoreAfterInit is a silent
     * automatic restore, and only PurchaseProductId and Restore produce failure events and error
     * strings.
     */
    protected PurchaseMode purchaseMode = PurchaseMode.None;
    protected boolean resumed;

    private ConnectionState connectionState = ConnectionState.NotInited;

    @Override
    public void onCreate(Bundle savedState) {

        // For example, package com.example.game gives com.example.game.ceunlock.
        unlockProductId = FriendsApplication.getInstance().getPackageName() + ".ceunlock";

        tryDisableRestoreOnStartup();
        reporter.start();
    }

    protected enum PurchaseMode {
        None,
        RestoreAfterInit,
        PurchaseProductId,
        Restore
    }

    private enum ConnectionState {
        NotInited,
        Inited,
        ProductsRetrieved
    }

    private void logStateChange(String hint, ConnectionState nextState) {
    }

    /**
     * Wraps one name/value pair in a map; any exception is logged and never reaches the caller.
     */
    private void reportEventIap(String eventName, String parameterName, String parameterValue) {
        try {
            Map<String, String> params = FileUtils.createMap(parameterName, parameterValue);
            reportEvent(eventName, params);
        } catch (Exception e) {
            logger.error("ReportEventIAP", e);
        }
    }

    /**
     * Shortens the event name before logging it; every occurrence is removed. For example,
     * EVENT_PURCHASE_COMPLETED_com.foo.gems with prefix com.foo. becomes PURCHASE_COMPLETED_gems.
     */
    private void reportEvent(String eventName, Map<String, String> params) {
        try {
            String name = eventName.replace("EVENT_", "");
            String packagePrefix = FriendsApplication.getPreferences().getProductPrefix();
            if (!FileUtils.isEmpty(packagePrefix)) {
                name = name.replace(packagePrefix, "");
            } else {
                name = name.replace("com.example.", "");
            }

            PlatformServices.getAnalytics().logEvent(name, params, false);
        } catch (Exception e) {
            logger.error("ReportEventIAPParams", e);
        }
    }

    /**
     * Builds a failure state in order of precedence. A nonzero errorCode wins: a cancel code gives
     * CANCELLED and code 6 gives CODE_6. Next, a string containing EVENT_PURCHASE_ERROR_ gives its
     * remainder, so EVENT_PURCHASE_ERROR_CONNECTION gives CONNECTION. Any other non-null string
     * gives NOINTERNET or NOINFO. With a null string and code 0, nothing is reported.
     */
    private void reportPurchaseFailed(boolean isRestore, String additionalErrorString, int errorCode, String productId, String source) {
        try {
            String eventName = isRestore ? "EVENT_RESTORE_FAILED" : "EVENT_PURCHASE_FAILED";

            boolean isNetworkAvailable = BigFishNativeBridge.IsInternetConnectionPresent();

            String transactionState = null;
            if (errorCode != 0) {
                if (isCancelResult(errorCode)) {
                    transactionState = "CANCELLED";
                } else {
                    transactionState = String.format(Locale.US, "CODE_%d", errorCode);
                }
            } else if (additionalErrorString != null && additionalErrorString.contains("EVENT_PURCHASE_ERROR_")) {
                transactionState = additionalErrorString.replace("EVENT_PURCHASE_ERROR_", "");
            } else if (additionalErrorString != null) {
                transactionState = !isNetworkAvailable ? "NOINTERNET" : "NOINFO";
            }

            if (transactionState != null) {
                // For example, EVENT_PURCHASE_FAILED_CONNECTION, with _gems appended when
                // analytics is on and a product id is known.
                String subEventName = String.format("%s_%s", eventName, transactionState);

                // An empty id falls back to the restore product for restores and to the pending
                // product for purchases.
                if (FileUtils.isEmpty(productId)) {
                    productId = isRestore ? getRestoreProductId() : pendingProductId;
                }

                subEventName = FriendsApplication.isAnalyticsEnabled() && !FileUtils.isEmpty(productId) ?
                        subEventName + String.format("_%s", productId) :
                        subEventName;

                reportEventIap(subEventName, "additionalErrorString", source);

                // Cancellations fire only the per-state event, not the aggregated _ALL event.
                if (!isCancelResult(errorCode)) {
                    HashMap<String, String> params = FileUtils.mapBuilder()
                            .put("ERRORCAPTION", transactionState)
                            .put("IAPNAME", productId)
                            .put("productId", productId)
                            .put("additionalErrorString", source)
                            .build();

                    reportEvent(String.format("%s_ALL", eventName), params);
                }
            }
        } catch (Exception e) {
            logger.error("ReportEventPurchaseFailed", e);
        }
    }

    /**
     * Reads the property through reflection on android.os.SystemProperties; only the value 1
     * disables the startup restore, and any exception is logged and leaves restore enabled.
     */
    private void tryDisableRestoreOnStartup() {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");

            Method get = systemProperties.getMethod("get", String.class);

            Object[] params = new Object[1];
            params[0] = "debug.friendly.disable_restore";

            String val = (String) get.invoke(systemProperties, params);

            if (val.equals("1")) {
                restoreDisabled = true;
            }
        } catch (Exception e) {
            logger.error("TryDisableRestoreOnStartup", e);
        }
    }

    /**
     * Returns true for ids the bridge does not report as consumable; getRestoreProductId uses it
     * to pick the first such id.
     */
    private static boolean isNotPurchased(String sku) {
        return !BigFishNativeBridge.isIapIdConsumable(sku);
    }

    protected abstract boolean isCancelResult(int errorCode);

    private boolean isRestoreOrPurchaseMode() {
        return this.purchaseMode == PurchaseMode.PurchaseProductId ||
                this.purchaseMode == PurchaseMode.Restore;
    }

    /**
     * Setting the mode before any check lets an early connection failure be reported as a purchase
     * failure.
     */
    void setPendingProduct(String productId) {
        purchaseMode = PurchaseMode.PurchaseProductId;
        pendingProductId = productId;
    }

    /**
     * canStartPurchase may defer the purchase by starting a connection or a details query; the
     * subclass later resumes from pendingProductId instead of returning here.
     */
    private void startPurchase(String productId) {
        logStateChange("OnPurchaseProductPressed begin: " + productId, connectionState);

        setPendingProduct(productId);

        boolean isConnected = BigFishNativeBridge.getGameManager().ensureNetwork(false);
        if (!isConnected) {
            logger.warn("checkForInternetConnection false");
            onPurchaseFailed("EVENT_PURCHASE_ERROR_CONNECTION", 0, "StartPurchase_CheckForInternetConnection", productId);
            return;
        }

        if (!canStartPurchase(productId)) {
            return;
        }

        beginPurchase(productId);
    }

    @Override
    public void restorePurchase(boolean manual) {
        logger.info("RestorePurchase");
        // A non-manual restore uses RestoreAfterInit, so its failures fire no restore events and
        // pass no error string to the game.
        purchaseMode = manual ? PurchaseMode.Restore : PurchaseMode.RestoreAfterInit;

        String productId = getRestoreProductId();
        boolean isConnected = BigFishNativeBridge.getGameManager().ensureNetwork(false);

        if (!isConnected) {
            logger.warn("checkForInternetConnection false");
            onPurchaseFailed("EVENT_PURCHASE_ERROR_CONNECTION", 0, "RestorePurchase_CheckForInternetConnection", productId);
            return;
        }

        if (!canStartPurchase(productId)) {
            return;
        }

        startRestoreQuery();
    }

    /**
     * With analytics on, returns the first id not reported as consumable; otherwise returns the
     * single unlock product.
     */
    protected String getRestoreProductId() {
        if (FriendsApplication.isAnalyticsEnabled()) {
            String filtered = (String) ListQuery.of(getProductIds())
               .filter(BasePurchaseController::isNotPurchased)
               .first();

            return filtered;
        } else {
            return unlockProductId;
        }
    }

    @Override
    public void onUnlockAllPressed() {
        logger.info("OnUnlockAllPressed");

        // Unlock-all only applies when analytics is disabled.
        if (FriendsApplication.isAnalyticsEnabled()) {
            return;
        }

        startPurchase(unlockProductId);
    }

    @Override
    public void onPause() {}

    @Override
    public void restoreOnStartup() {
        if (restoreDisabled) {
            return;
        }

        // restorePurchase runs before the flag is set, so this method starts at most one automatic
        // restore.
        restorePurchase(false);
        restoreDisabled = true;
    }

    @Override
    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    @Override
    public void register() {
        LifecycleUtils.registerListener(this);
    }

    @Override
    public void flushPurchaseTracker() {
        reporter.flush();
    }

    @Override
    public void setTrackerValue(String key, String value) {
        reporter.setValue(key, value);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    protected void onResumeBridge() {
        if (FriendsApplication.isAnalyticsEnabled()) {
            BigFishNativeBridge.notifyIapManagerInitedOnGameThread();
        }
    }

    /**
     * Only PurchaseProductId and Restore modes report failure events. In those two modes the game
     * receives additionalErrorString; in every other mode it receives an empty string.
     */
    protected void onPurchaseFailed(String additionalErrorString, int errorCode, String source, String productId) {
        if (purchaseMode != PurchaseMode.None) {
            if (purchaseMode == PurchaseMode.PurchaseProductId) {
                reportPurchaseFailed(false, additionalErrorString, errorCode, productId, source);
            } else if (purchaseMode == PurchaseMode.Restore) {
                reportPurchaseFailed(true, additionalErrorString, errorCode, productId, source);
            }
        }

        String error = purchaseMode == PurchaseMode.None ? "" : additionalErrorString;
        if (!isRestoreOrPurchaseMode()) {
            error = "";
        }

        if (purchaseMode != PurchaseMode.None) {
            logger.warn("OnPurchaseFailed");
        }

        // The UI is hidden and the game callback sent in every mode, including None.
        BigFishNativeBridge.setLongOperationUiVisible(false);

        if (FriendsApplication.isAnalyticsEnabled()) {
            BigFishNativeBridge.dispatchPurchaseCallbackOnGameThread(productId, false, error, "");
        } else {
            BigFishNativeBridge.onPurchaseFailedOnGameThreadCallback(error);
        }

        // Reset last, because every branch above reads the current mode.
        purchaseMode = PurchaseMode.None;
    }

    /**
     * Events fire only when responseOK is true, chosen by mode: None counts as a startup restore,
     * and RestoreAfterInit fires nothing. With analytics on, product gems adds the suffix _gems to
     * the first event.
     */
    protected void onPurchaseSucceeded(String token, String productId, boolean responseOK, boolean isRestored) {

        boolean isAnalyticsEnabled = FriendsApplication.isAnalyticsEnabled();
        String subEventPostfix = isAnalyticsEnabled ? "_" + productId : "";

        String currentSceneName = BigFishNativeBridge.getGameManager().getPendingText();

        HashMap<String, String> unityParams = FileUtils.mapBuilder()
                .put("currentSceneName", currentSceneName)
                .put("IAPNAME", productId)
                .put("productId", productId)
                .build();

        Map<String, String> parameters = FileUtils.createMap("currentSceneName", currentSceneName);

        logger.info("OnPurchaseSucceeded");

        if (responseOK) {
            if (purchaseMode == PurchaseMode.None) {
                reportEvent("EVENT_RESTORE_COMPLETED_ON_STARTUP" + subEventPostfix, parameters);
                reportEvent("EVENT_PURCHASE_COMPLETED_ON_STARTUP_ALL", unityParams);
            } else if (purchaseMode == PurchaseMode.PurchaseProductId) {
                reportEvent("EVENT_PURCHASE_COMPLETED" + subEventPostfix, parameters);
                reportEvent("EVENT_PURCHASE_COMPLETED_ALL", unityParams);
            } else if (purchaseMode == PurchaseMode.Restore) {
                reportEvent("EVENT_RESTORE_COMPLETED" + subEventPostfix, parameters);
                reportEvent("EVENT_RESTORE_COMPLETED_ALL", unityParams);
            }
        }

        BigFishNativeBridge.setLongOperationUiVisible(false);

        // A non-restored purchase gives EVENT_PURCHASE_COMPLETE, a restored one in Restore mode
        // gives EVENT_RESTORE_COMPLETED, and anything else gives an empty string; with analytics
        // on, restored purchases send RESTORE instead.
        String resultString = !isRestored ? "EVENT_PURCHASE_COMPLETE" : this.purchaseMode == PurchaseMode.Restore ? "EVENT_RESTORE_COMPLETED" : "";

        if (FriendsApplication.isAnalyticsEnabled()) {
            BigFishNativeBridge.dispatchPurchaseCallbackOnGameThread(productId, true,
                    isRestored ? "RESTORE" : resultString, token);
        } else {
            BigFishNativeBridge.onPurchaseCompletedOnGameThreadCallback(resultString);
        }

        BigFishNativeBridge.postIgnoredFlagToGameThread(false);

        purchaseMode = PurchaseMode.None;
    }

    protected void setPurchaseInProgress(boolean inProgress) {
        if (isRestoreOrPurchaseMode()) {
            // The long-operation UI is shown or hidden only while a user-started purchase or
            // restore is active.
            BigFishNativeBridge.setLongOperationVisible(inProgress);
        }
    }

    /**
     * The base version only logs and returns false, so purchases and restores start only when a
     * subclass overrides this.
     */
    protected boolean canStartPurchase(String sku) {
        logger.info("StartPurchaseIsCanStartPurchase");
        return false;
    }


    @Override
    public void onResume() {
        resumed = true;
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onPurchaseProductPressed(String sku) {
        startPurchase(sku);
    }

    @Override
    public void purchaseProduct(String sku) {
        startPurchase(sku);
    }

    /**
     * Only logs here; PurchaseController overrides it to finish the purchase.
     */
    public void afterFulfillPurchase(String token, String sku, int responseCode, boolean isRestored) {
        logger.info("AfterFulfillPurchase: " + sku);
    }

    /**
     * With analytics on, the list wraps the bridge array; otherwise it holds only the unlock
     * product id.
     */
    protected List<String> getProductIds() {

        if (FriendsApplication.isAnalyticsEnabled()) {
            String[] iapIds = BigFishNativeBridge.getAllIapIds();
            return Arrays.asList(iapIds);
        } else {
            List<String> res = new ArrayList<>();
            res.add(unlockProductId);
            return res;
        }
    }

    protected abstract void startRestoreQuery();

    protected abstract void beginPurchase(String productId);
}
