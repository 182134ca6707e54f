/*
 * A store's purchase controller as the game reaches it. PurchaseServiceHolder.onCreate creates it,
 * then calls register and then onCreate, in that order.
 */
package app.game;

import app.activity.LifecycleListener;

/**
 * A store's purchase controller, as the game reaches it.
 */
public interface PurchaseService extends LifecycleListener {

    void onUnlockAllPressed();

    void restorePurchase(boolean manual);

    void onPurchaseProductPressed(String sku);

    void purchaseProduct(String sku);

    void restoreOnStartup();

    String getIapInfo(String productId, int priceType);

    void flushPurchaseTracker();

    void setResultCode(int resultCode);

    void setTrackerValue(String key, String value);

    void register();
}
