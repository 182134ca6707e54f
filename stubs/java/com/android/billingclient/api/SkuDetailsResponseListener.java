package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Play Billing's product-details callback. */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(d_2 result, List<SkuDetails> skuDetailsList);
}
