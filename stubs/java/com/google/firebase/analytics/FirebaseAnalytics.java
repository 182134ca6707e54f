package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import com.google.firebase.FirebaseApp;

/**
 * Stand-in for Firebase Analytics: keeps and prints each event it is sent; sends nothing.
 */
public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private final List<String> names = new ArrayList<>();
    private final List<Bundle> params = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    /** Starts the default Firebase app from the context, as the SDK does at launch. */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            FirebaseApp.initializeApp(context);
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public synchronized void logEvent(String name, Bundle bundle) {
        Log.i("FirebaseAnalytics", "logEvent " + name + " " + bundle);
        names.add(name);
        params.add(bundle);
    }

    /**
     * The SDK's FirebaseAnalytics has no readers like this one or getEventParams; they let a run
     * check which events were logged.
     */
    public synchronized List<String> getEventNames() {
        return new ArrayList<>(names);
    }

    public synchronized List<Bundle> getEventParams() {
        return new ArrayList<>(params);
    }

    public static final class Param {
        public static final String CURRENCY = "currency";
        public static final String ITEM_NAME = "item_name";
        public static final String ITEMS = "items";
        public static final String VALUE = "value";
        public static final String VIRTUAL_CURRENCY_NAME = "virtual_currency_name";
    }

    public static final class Event {
        public static final String EARN_VIRTUAL_CURRENCY = "earn_virtual_currency";
        public static final String PURCHASE = "purchase";
        public static final String SPEND_VIRTUAL_CURRENCY = "spend_virtual_currency";
    }
}
