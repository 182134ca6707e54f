package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Play Billing's owned-purchases callback. */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(d_2 result, List<Purchase> purchases);
}
