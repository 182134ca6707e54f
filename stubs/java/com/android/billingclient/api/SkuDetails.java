package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Play Billing's product details, read from the product's JSON (productId, title,
 * description, price, price_amount_micros, price_currency_code).
 */
public final class SkuDetails {

    private final JSONObject json;

    public SkuDetails(String json) throws JSONException {
        this.json = new JSONObject(json);
    }

    /** Description. */
    public String a() {
        return json.optString("description");
    }

    /** Formatted price. */
    public String b() {
        return json.optString("price");
    }

    /** Price in micro-units. */
    public long c() {
        return json.optLong("price_amount_micros");
    }

    /** Currency code. */
    public String d() {
        return json.optString("price_currency_code");
    }

    /** Product id. */
    public String e() {
        return json.optString("productId");
    }

    /** Title. */
    public String f() {
        return json.optString("title");
    }
}
