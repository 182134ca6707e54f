package app.game;

import android.app.Activity;
import android.os.Bundle;

import app.activity.AppRater;

/**
 * Holds the store's purchase controller and platform helper for the game activity.
 */
public abstract class PurchaseServiceHolder {

    private static PurchaseServiceHolder instance;

    protected final Activity activity;
    private PurchaseService purchaseService;

    protected PurchaseServiceHolder(Activity activity) {
        this.activity = activity;
        // The newest holder becomes the instance as soon as it is built. getInstance is null
        // before any exists.
        instance = this;
    }

    public static PurchaseServiceHolder getInstance() {
        return instance;
    }

    public PurchaseService getPurchaseService() {
        // Null until onCreate has run.
        return purchaseService;
    }

    public abstract AppRater getPlatformHelper();

    protected abstract PurchaseService createPurchaseController();

    /** Creates the controller, registers it with the activity's lifecycle and starts it. */
    public void onCreate(Bundle savedInstanceState) {
        purchaseService = createPurchaseController();
        // Register first, so the controller is in place before its own onCreate runs.
        purchaseService.register();
        purchaseService.onCreate(savedInstanceState);
    }
}
