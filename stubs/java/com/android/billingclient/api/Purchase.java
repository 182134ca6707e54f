package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a Play Billing purchase: its signed JSON data (productIds, purchaseState,
 * purchaseToken, purchaseTime, acknowledged) and the store's signature of it.
 */
public final class Purchase {

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    /** Purchase state: 1 purchased, 2 pending. */
    public int b() {
        // This gives the raw purchaseState, while Play Billing returns 2 only for a raw 4 and 1
        // otherwise.
        return json.optInt("purchaseState");
    }

    /** Purchase time in milliseconds. */
    public long c() {
        return json.optLong("purchaseTime");
    }

    /** Purchase token. */
    public String d() {
        return json.optString("purchaseToken");
    }

    /** Product ids. */
    public List<String> f() {
        List<String> ids = new ArrayList<>();
        JSONArray array = json.optJSONArray("productIds");
        for (int i = 0; array != null && i < array.length(); i++) {
            ids.add(array.optString(i));
        }
        return ids;
    }

    /** Whether it is acknowledged. */
    public boolean g() {
        return json.optBoolean("acknowledged");
    }
}
