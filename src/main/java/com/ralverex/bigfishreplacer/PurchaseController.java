/*
 * Implements the purchase flow on the Google Play Billing client, keeping product details in
 * skuDetailsById, which canStartPurchase and beginPurchase depend on. onCreate builds the client
 * and connects; d then queries product details. onProductDetailsResult fills the cache and resumes
 * whatever purchaseMode is waiting on. Purchases arrive through c or the restore query and pass to
 * handlePurchase, which verifies and records them. processPurchase then consumes or acknowledges
 * each one, ending in onPurchaseComplete and the base onPurchaseSucceeded.
 */
package com.ralverex.bigfishreplacer;

import android.os.Bundle;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.e_2;
import com.ralverex.FriendsApplication;
import com.ralverex.bigfish.BigFishNativeBridge;

import app.bridge.PlatformServices;

import logging.Logger;

import utils.FileUtils;
import utils.Functions;
import utils.PurchaseVerifier;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;

import s0.d_2;
import s0.j_2;
import s0.k_2;

public class PurchaseController extends BasePurchaseController implements d_2, j_2 {
    private final Logger logger2 = Logger.getLogger("PurchaseController");

    /**
     * Created in onCreate; onDestroy checks for null because it may never have been built.
     */
    private com.android.billingclient.api.a_2 billingClient;
    /**
     * Filled only by onProductDetailsResult and keyed by sku.e(); in analytics mode, once it is
     * non-empty no further details query runs.
     */
    private final HashMap<String, SkuDetails> skuDetailsById = new HashMap<>();

    /**
     * Divides sd.c() by one million; for example, 1990000 becomes 1.99.
     */
    private double toPriceAmount(SkuDetails sd) {
        return sd.c() * 1.0 / 1000000.0;
    }

    private String firstSku(Purchase purchase) {
        return purchase.f().get(0);
    }

    /**
     * With analytics off, only the restore product id is accepted. When purchase.b() is 1 the
     * signature is checked against the license key; 2 and every other value fail.
     */
    private void handlePurchase(final Purchase purchase, int responseCode, boolean isRestored) {
        String sku = firstSku(purchase);

        if (!FriendsApplication.isAnalyticsEnabled() && !sku.equals(getRestoreProductId())) {
            onPurchaseFailed("$Wrong purchase", 0, "HandlePurchase", sku);
            return;
        }

        if (purchase.b() == 1) {
            if (!PurchaseVerifier.verifyPurchase(purchase, FriendsApplication.getPreferences().getLicenseKey())) {
                onPurchaseFailed("EVENT_PURCHASE_ERROR_VALIDATION", 0, "", sku);
                return;
            }
        } else if (purchase.b() == 2) {
            logger2.warn("HandlePurchase PENDING");
            onPurchaseFailed("Purchase is pending", 0, "", sku);
            return;
        } else {
            onPurchaseFailed("Purchase is pending", 0, "", sku);
            return;
        }

        // Recorded before the blocked check, so a blocked purchase is still tracked but not
        // fulfilled.
        reporter.recordPurchase(purchase.d(), sku, new Date(purchase.c()));

        logger2.info(String.format("HandlePurchase begin: %s, isRestored = %s", sku, isRestored ? "1" : "0"));

        if (resultCode == stateBlocked) {
            return;
        }

        processPurchase(purchase.d(), sku, responseCode, isRestored, purchase);
    }

    /**
     * Consumable ids are consumed and all others are acknowledged; both paths report through
     * onAcknowledged into onAcknowledgeResult.
     */
    private void processPurchase(final String token, final String sku, final int responseCode, final boolean isRestored, final Purchase purchase) {

        final Functions.Action2<com.android.billingclient.api.d_2, String> onAcknowledged = (result, message) -> {
            onAcknowledgeResult(token, sku, responseCode, isRestored, result, message);
        };

        final Runnable acknowledge = () -> {
            acknowledgePurchase(purchase, token, onAcknowledged, sku, responseCode, isRestored);
        };

        final Runnable consume = () -> {
            final Functions.Action2<com.android.billingclient.api.d_2, String> onConsumed = onAcknowledged;

            consumePurchase(token, onConsumed);
        };

        if (FriendsApplication.isAnalyticsEnabled()) {
            if (BigFishNativeBridge.isIapIdConsumable(sku)) {
                consume.run();
            } else {
                acknowledge.run();
            }
        } else {
            acknowledge.run();
        }
    }

    /**
     * Does nothing while billingClient.d() is true; otherwise shows progress and passes this as
     * the listener whose d and e methods receive the result.
     */
    private void startBillingConnection( ) {
        if (billingClient.d()) {
            return;
        }

        setPurchaseInProgress(true);

        billingClient.i(this);
    }

    /**
     * In analytics mode the query waits for onResume and runs only while the cache is empty; an
     * empty product list skips it.
     */
    private void queryProductDetails() {
        if (!billingClient.d()) {
            return;
        }

        if (FriendsApplication.isAnalyticsEnabled() && !resumed) {
            return;
        }

        if (FriendsApplication.isAnalyticsEnabled() && !skuDetailsById.isEmpty()) {
            return;
        }

        List<String> productIds = getProductIds();

        if (productIds.isEmpty()) {
            return;
        }

        setPurchaseInProgress(true);

        com.android.billingclient.api.e_2.a_2 params = e_2
                .c()
                .b(productIds)
                .c("inapp");

        billingClient.h(params.a(), (result, skuDetailsList) -> {
            onProductDetailsResult(result, skuDetailsList);
        });
    }

    /**
     * Code 0 marks the token acknowledged and fulfils the purchase unless resultCode is
     * stateFinished; any other code fails with the fixed message and that code.
     */
    private void onAcknowledgeResult(String token, String sku, int responseCode, boolean isRestored, com.android.billingclient.api.d_2 result, String error) {
        if (result.b() == 0) {
            reporter.markAcknowledged(token);

            if (resultCode == stateFinished) {
                return;
            }

            afterFulfillPurchase(token, sku, responseCode, isRestored);

        } else {
            onPurchaseFailed(error, result.b(), "", sku);
        }
    }

    /**
     * Sends the same message for every result; onAcknowledgeResult uses it only when the code is
     * nonzero.
     */
    private static void notifyAcknowledgeError(final Functions.Action2<com.android.billingclient.api.d_2, String> callback,
                                               final com.android.billingclient.api.d_2 result) {
        callback.apply(result, "$Error while acknowledging purchase");
    }

    private void acknowledgePurchase(
            final Purchase purchase, final String token,
            Functions.Action2<com.android.billingclient.api.d_2, String> onAcknowledged,
            String sku, int responseCode, boolean isRestored
    ) {
        // When purchase.g() is true, the acknowledge call is skipped and the purchase completes
        // directly, without markAcknowledged.
        if (!purchase.g()) {
            s0.a_2 params = s0.a_2
                    .b()
                    .b(token)
                    .a();

            billingClient.a(params, (billingResult) -> {
                notifyAcknowledgeError(onAcknowledged, billingResult);
            });
        } else {
            onPurchaseComplete(token, sku, responseCode, isRestored);
        }
    }

    /**
     * outToken is not used; the callback gets only the result and a fixed message.
     */
    private static void notifyConsumeError(Functions.Action2<com.android.billingclient.api.d_2, String> callback, com.android.billingclient.api.d_2 billingResult, String outToken) {
        callback.apply(billingResult, "$Error while consuming purchase");
    }

    private void consumePurchase(final String token, Functions.Action2<com.android.billingclient.api.d_2, String> callback) {
        s0.e_2 params = s0.e_2
                .b()
                .b(token)
                .a();

        billingClient.b(params, (res, outToken) -> {
            notifyConsumeError(callback, res, outToken);
        });
    }

    /**
     * Success needs code 0 and at least one purchase. With analytics on, consumable purchases are
     * handled as new rather than restored.
     */
    private void onRestoreQueryResult(com.android.billingclient.api.d_2 res, List<Purchase> purchases) {
        boolean ok = false;
        if (res.b() == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                boolean isRestored = true;
                if (FriendsApplication.isAnalyticsEnabled()) {
                    String sku = firstSku(purchase);
                    isRestored = !BigFishNativeBridge.isIapIdConsumable(sku);
                }

                handlePurchase(purchase, res.b(), isRestored);
                ok = true;
            }
        }

        if (!ok) {
            // With analytics off, the game is also told to revoke when the native side believes
            // the product is owned.
            onPurchaseFailed("EVENT_PURCHASE_ERROR_RESTORE_EMPTY", 0, "QueryPurchases", "");

            if (!FriendsApplication.isAnalyticsEnabled()) {
                if (BigFishNativeBridge.nativeIsPurchased()) {
                    BigFishNativeBridge.onPurchaseFailedOnGameThreadCallback("ACTION_REVOKE_PURCHASE");
                }
            }
        }
    }

    /**
     * After caching details, the pending operation is resumed by mode: RestoreAfterInit and
     * Restore call restorePurchase again, and PurchaseProductId calls beginPurchase with
     * pendingProductId.
     */
    private void onProductDetailsResult(com.android.billingclient.api.d_2 result, List<SkuDetails> skuDetailsList) {
        if (result.b() == 0 && skuDetailsList != null && !skuDetailsList.isEmpty()) {
            for (SkuDetails sku : skuDetailsList) {
                String id = sku.e();
                skuDetailsById.put(id, sku);

                if (FriendsApplication.isAnalyticsEnabled()) {
                    BigFishNativeBridge.confirmIapIdOnGameThread(id);
                }
            }

            if (purchaseMode == PurchaseMode.RestoreAfterInit) {
                restorePurchase(false);
            } else if (purchaseMode == PurchaseMode.PurchaseProductId) {
                beginPurchase(pendingProductId);
            } else if (purchaseMode == PurchaseMode.Restore) {
                restorePurchase(true);
            }
        } else if (result.b() == 0 && (skuDetailsList == null || skuDetailsList.isEmpty())) {
            // Code 0 with no products reports PRODUCT_NOT_FOUND; any other code counts as a
            // connection error.
            onPurchaseFailed("EVENT_PURCHASE_ERROR_PRODUCT_NOT_FOUND", result.b(),"", "");
        } else {
            onPurchaseFailed("EVENT_PURCHASE_ERROR_CONNECTION", result.b(),"", "");
        }
    }

    @Override
    protected void startRestoreQuery() {
        k_2 params = k_2.a()
                .b("inapp")
                .a();

        billingClient.g(params, (res, purchases) -> {
            onRestoreQueryResult(res, purchases);
        });
    }

    @Override
    public void onResume() {
        // super sets resumed first, which queryProductDetails requires in analytics mode.
        super.onResume();

        queryProductDetails();
    }

    /**
     * Returns false while it starts a connection or a details query; d and onProductDetailsResult
     * later resume the operation.
     */
    @Override
    protected boolean canStartPurchase(String sku) {
        super.canStartPurchase(sku);

        if (!billingClient.d()) {
            startBillingConnection();
            return false;
        }

        SkuDetails details = skuDetailsById.get(sku);

        if (details == null) {
            queryProductDetails();
            return false;
        }

        return true;
    }

    /**
     * Relies on skuDetailsById holding the sku; a nonzero launch code fails the purchase with that
     * code.
     */
    @Override
    protected void beginPurchase(String sku) {
        setPurchaseInProgress(true);

        SkuDetails skuDetails = skuDetailsById.get(sku);
        c_2 params = c_2
                .a()
                .b(skuDetails)
                .a();

        Cocos2dxActivity activity = Cocos2dxActivity.getActivity();
        int responseCode = billingClient.e(activity, params).b();
        if (responseCode != 0) {
            logger2.warn("beginPurchase failed");
            onPurchaseFailed("EVENT_PURCHASE_ERROR_CONNECTION", responseCode, "", skuDetails.e());
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        // super must run first so unlockProductId exists before the mode and product list are
        // used.
        super.onCreate(savedState);

        FriendsApplication app = FriendsApplication.getInstance();

        billingClient = com.android.billingclient.api.a_2
                .f(app)
                .b()
                .c(this)
                .a();

        // With analytics off, the first details result triggers a silent restore; with analytics
        // on, nothing is resumed.
        purchaseMode = PurchaseMode.RestoreAfterInit;

        if (FriendsApplication.isAnalyticsEnabled()) {
            purchaseMode = PurchaseMode.None;
        }

        startBillingConnection();
        onResumeBridge();
    }

    /**
     * A value is logged only for response code 0 when details are cached; isAutoPurchase is passed
     * on as the restored flag.
     */
    protected void onPurchaseComplete(String token, String sku, int responseCode, boolean isAutoPurchase) {
        boolean ok = responseCode == 0;
        if (ok) {
            SkuDetails skuDetails = skuDetailsById.get(sku);
            if (skuDetails != null) {
                String currency = skuDetails.d();
                double price = toPriceAmount(skuDetails);
                PlatformServices.getAnalytics().logValue(sku, currency, price);
            }
        }
        super.onPurchaseSucceeded(token, sku, ok, isAutoPurchase);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The first purchase's sku is used only to label failures. Code 0 handles new purchases and
     * code 7 with a list handles them as restored. Code 1 matches isCancelResult and reports
     * CANCELLED. Code -1 counts as a connection error.
     */
    @Override
    public void c(com.android.billingclient.api.d_2 res, List<Purchase> list) {
        String sku = "";
        if (list != null && list.size() > 0) {
            sku = firstSku(list.get(0));
        }

        if (res.b() == 0 && list != null) {
            for (Purchase purchase : list) {
                handlePurchase(purchase, res.b(), false);
            }
        } else if (res.b() == 7 && list != null) { // already owned
            for (Purchase purchase : list) {
                handlePurchase(purchase, res.b(), true);
            }
        } else if (res.b() == 1) {
            onPurchaseFailed("", res.b(), "", sku);
        } else if (res.b() == -1) {
            onPurchaseFailed("EVENT_PURCHASE_ERROR_CONNECTION", res.b(), "", sku);
        } else if (res.b() == 7) {
            // already owned
            purchaseMode = PurchaseMode.Restore;
            startRestoreQuery();
        } else {
            onPurchaseFailed("", res.b(), "", sku);
        }
    }

    @Override
    public void d(com.android.billingclient.api.d_2 payload) {
        // 0 loads product details, 3 reports NOT_ALLOWED, and any other code reports a connection
        // error.
        if (payload.b() == 0) {
            logger2.info("OnBillingInitializeSucceeded");
            queryProductDetails();
        } else if (payload.b() == 3) {
            logger2.warn("OnBillingInitializeFailed: " + payload.a());
            onPurchaseFailed("EVENT_PURCHASE_ERROR_NOT_ALLOWED", payload.b(), "", "");
        } else {
            logger2.warn("OnBillingInitializeFailed: " + payload.a());
            onPurchaseFailed("EVENT_PURCHASE_ERROR_CONNECTION", payload.b(), "", "");
        }
    }

    @Override
    public void e() {
        logger2.info("onBillingServiceDisconnected");
        // When purchaseMode is None, this reports nothing and the game gets an empty error string.
        onPurchaseFailed("EVENT_PURCHASE_ERROR_CONNECTION", 0, "onBillingServiceDisconnected", "");
    }

    @Override
    public void afterFulfillPurchase(String token, String sku, int responseCode, boolean isRestored) {
        super.afterFulfillPurchase(token, sku, responseCode, isRestored);
        // Completes through the same path as an already acknowledged purchase.
        onPurchaseComplete(token, sku, responseCode, isRestored);
    }

    @Override
    protected boolean isCancelResult(int errorCode) {
        // 1 - cancelled
        return errorCode == 1;
    }

    /**
     * Returns an empty string for unknown products and for price types other than 1 to 3.
     */
    @Override
    public String getIapInfo(String productId, int priceType) {
        SkuDetails d = skuDetailsById.get(productId);

        if (d == null) {
            return "";
        }

        final int IAP_PRICE_TYPE_TITLE = 1;
        final int IAP_PRICE_TYPE_DESCRIPTION = 2;
        final int IAP_PRICE_TYPE_PRICE = 3;

        String res = "";
        if (priceType == IAP_PRICE_TYPE_TITLE) {
            res = d.f();
        } else if (priceType == IAP_PRICE_TYPE_DESCRIPTION) {
            res = d.a();
        } else if (priceType == IAP_PRICE_TYPE_PRICE) {
            // Non-breaking spaces become plain spaces. If the text fails isValidPrice or contains
            // '?', it is rebuilt from currency and amount, for example USD and 1.99 give USD 1.99.
            res = d.b().replace('\u00A0', ' ');
            boolean ok = FileUtils.isValidPrice(res);
            boolean invalid = res.contains("?");

            if (!ok || invalid) {
                String currency = d.d();
                double price = toPriceAmount(d);

                res = String.format(Locale.US, "%s %.2f", currency, (float)price).replace('\u00A0', ' ');
                FileUtils.isValidPrice(res);
            }

            res = FileUtils.normalizePrice(res);
        }
        return res;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (billingClient == null) {
            return;
        }

        // Runs only when onCreate built the client.
        billingClient.c();
    }
}
