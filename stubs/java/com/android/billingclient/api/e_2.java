package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play Billing's product-details query parameters.
 */
public final class e_2 {

    final List<String> skus;
    /**
     * Play Billing filters by this type; a_2 here matches ids only.
     */
    final String type;

    private e_2(List<String> skus, String type) {
        this.skus = skus;
        this.type = type;
    }

    public static a_2 c() {
        return new a_2();
    }

    public static final class a_2 {
        private List<String> skus = new ArrayList<>();
        private String type;

        public a_2 b(List<String> skus) {
            this.skus = new ArrayList<>(skus);
            return this;
        }

        public a_2 c(String type) {
            this.type = type;
            return this;
        }

        public e_2 a() {
            return new e_2(skus, type);
        }
    }
}
