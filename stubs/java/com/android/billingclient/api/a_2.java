package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play Billing client. It is a store that answers unpaid: it holds the products
 * that a run or test gives it (putProduct) and no purchases; a launched purchase ends with
 * response 1, the user did not pay. Only a test's own addPaidPurchase puts an owned purchase in
 * it, with its data and signature.
 */
public final class a_2 {

    private static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();

    private final s0.j_2 purchasesListener;
    private boolean ready;

    private a_2(s0.j_2 purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /** Adds a product from its details JSON. */
    public static synchronized void putProduct(String json) throws JSONException {
        SkuDetails details = new SkuDetails(json);
        products.put(details.e(), details);
    }

    /** For tests only: an owned purchase. */
    public static synchronized void addPaidPurchase(Purchase purchase) {
        owned.add(purchase);
    }

    public static synchronized void clearStore() {
        products.clear();
        owned.clear();
    }

    public static Builder f(Context context) {
        return new Builder();
    }

    /** Whether the connection is set up. */
    public boolean d() {
        return ready;
    }

    /** Starts the connection. */
    public void i(s0.d_2 listener) {
        ready = true;
        listener.d(new d_2(0, ""));
    }

    /** Ends the connection. */
    public void c() {
        ready = false;
    }

    /** Details of the asked products that the store has. */
    public void h(e_2 params, SkuDetailsResponseListener listener) {
        List<SkuDetails> result = new ArrayList<>();
        synchronized (a_2.class) {
            for (String sku : params.skus) {
                if (products.containsKey(sku)) result.add(products.get(sku));
            }
        }
        listener.onSkuDetailsResponse(new d_2(0, ""), result);
    }

    /** Launches the purchase flow; the user does not pay. */
    public d_2 e(Activity activity, c_2 params) {
        if (params.skuDetails == null || !products.containsKey(params.skuDetails.e())) {
            return new d_2(4, "Item unavailable");
        }
        Log.i("BillingStandIn", "purchase flow for " + params.skuDetails.e() + ": not paid");
        // Called before e() returns, whereas Play Billing reports the result later through the
        // listener.
        purchasesListener.c(new d_2(1, "User did not pay"), null);
        return new d_2(0, "");
    }

    /** Owned purchases. */
    public void g(s0.k_2 params, PurchasesResponseListener listener) {
        List<Purchase> result;
        synchronized (a_2.class) {
            result = new ArrayList<>(owned);
        }
        listener.onQueryPurchasesResponse(new d_2(0, ""), result);
    }

    /** Acknowledges an owned purchase. */
    public void a(s0.a_2 params, AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(new d_2(find(params.getPurchaseToken()) != null ? 0 : 8, ""));
    }

    /** Consumes an owned purchase. */
    public void b(s0.e_2 params, ConsumeResponseListener listener) {
        Purchase purchase = find(params.getPurchaseToken());
        synchronized (a_2.class) {
            owned.remove(purchase);
        }
        listener.onConsumeResponse(new d_2(purchase != null ? 0 : 8, ""), params.getPurchaseToken());
    }

    private static synchronized Purchase find(String token) {
        for (Purchase purchase : owned) {
            if (purchase.d().equals(token)) return purchase;
        }
        return null;
    }

    public static final class Builder {
        private s0.j_2 listener;

        /** Enables pending purchases. */
        public Builder b() {
            return this;
        }

        public Builder c(s0.j_2 listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds with no checks, while Play Billing throws when the listener is missing or pending
         * purchases were not enabled.
         */
        public a_2 a() {
            return new a_2(listener);
        }
    }
}
