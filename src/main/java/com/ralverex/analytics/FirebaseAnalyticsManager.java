/*
 * Reports game analytics to Firebase Analytics and echoes each report to a debug logger as a flat
 * key-value string. attachContext must run first for forwarding to happen. It primes the Firebase
 * instance and may create a second Tracker by reflection. That tracker then also receives every
 * logEvent and logValue call, but not logError or logWarning. Each report fetches Firebase through
 * the Application singleton rather than the stored context.
 */
package com.ralverex.analytics;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.ralverex.FriendsApplication;
import com.google.firebase.analytics.FirebaseAnalytics;

import util.ReflectionUtils;
import utils.FileUtils;

import logging.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import app.activity.FeatureGate;
import app.activity.Tracker;

public class FirebaseAnalyticsManager implements Tracker {

    private final Logger logger = Logger.getLogger("FirebaseAnalyticsManager");

    /**
     * Lazily built cache of Firebase options, filled on the first getConfig call.
     */
    private Map<String, String> params;

    private Context context;

    /**
     * Stays null unless initDelegate creates it; each forwarding site checks for null.
     */
    private Tracker delegate;

    @Override
    public void attachContext(Context context) {
        this.context = context;
        FirebaseAnalytics.getInstance(context);
        initDelegate();
    }

    private void initDelegate() {
        // isAnalyticsEnabled reads the config's isDebugEnabled. The delegate is made only when
        // that is true and the notification title is non-null, and FlavorGamePreferences returns
        // null for the title.
        if (!FriendsApplication.isAnalyticsEnabled()) {
            return;
        }
        if (FriendsApplication.getPreferences().getNotificationTitle() == null) {
            return; //appsflyer is disabled
        }
        delegate = (Tracker) ReflectionUtils.createInstance("com.ralverex.analytics.AppsFlyerManager");
        delegate.attachContext(context);
    }

    @Override
    public boolean initialize(Application application) {
        // The result is left entirely to FeatureGate.shouldInit.
        return FeatureGate.shouldInit(this, application);
    }

    @Override
    public void logError(int value, String from) {
        // Reports an EARN_VIRTUAL_CURRENCY event in the fixed currency RUBIES, with the caller's
        // value and its source under "from".
        String currency = "RUBIES";
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(FriendsApplication.getInstance());

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, currency);
        bundle.putInt(FirebaseAnalytics.Param.VALUE, value);
        bundle.putString("from", from);

        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.EARN_VIRTUAL_CURRENCY, bundle);

        // The same fields as strings, built only for the debug log.
        Map<String, String> hashMap = FileUtils.mapBuilder()
                .put(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, currency)
                .put(FirebaseAnalytics.Param.VALUE, String.valueOf(value))
                .put("from", from)
                .build();
        logToDebug(FirebaseAnalytics.Event.EARN_VIRTUAL_CURRENCY, hashMap);
    }

    @Override
    public void logEvent(String name, Map<String, String> paramsMap, boolean isAntrvalEvent) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(FriendsApplication.getInstance());

        Bundle bundle = new Bundle();
        if (paramsMap != null) {
            Set<String> paramsKeys = paramsMap.keySet();
            Iterator<String> iterator = paramsKeys.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = paramsMap.get(key);

                bundle.putString(key, value);
            }
        }
        // Each space, dot, semicolon and colon becomes an underscore, so "level.complete: 3"
        // becomes "level_complete__3". Names are then cut to 40 characters, Firebase's event-name
        // limit.
        name = name.replace(' ', '_').replace('.', '_').replace(';', '_').replace(':', '_');
        if (name.length() > 40) {
            name = name.substring(0, 40);
        }

        firebaseAnalytics.logEvent(name, bundle);

        // The debug log and delegate get the cleaned name, but the log shows the original map; a
        // null map is allowed.
        logToDebug(name, paramsMap);

        if (this.delegate != null) {
            // The third argument is always false when forwarded, whatever the caller passed.
            this.delegate.logEvent(name, paramsMap, false);
        }
    }

    private void logToDebug(String name, Map<String, String> paramsMap) {
        // Builds "ReportEventGeneric: name [k1 = v1; k2 = v2]", or just the name when there are no
        // parameters. Pair order follows the map's iteration order.
        StringBuilder paramsBuilder = new StringBuilder();
        if (paramsMap != null) {
            Set<String> paramsKeys = paramsMap.keySet();
            Iterator<String> iterator = paramsKeys.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = paramsMap.get(key);
                if (paramsBuilder.length() > 0) {
                    paramsBuilder.append("; ");
                }
                paramsBuilder.append(String.format("%s = %s", key, value));
            }
        }

        if (paramsBuilder.length() > 0) {
            paramsBuilder = new StringBuilder(" [" + paramsBuilder + "]");
        }
        this.logger.debug("ReportEventGeneric: " + name + paramsBuilder);
    }

    @Override
    public void logValue(String streamId, String currencyName, Double value) {
        // The Firebase PURCHASE event depends on the config's isRatingEnabled, the same flag
        // FriendsApplication.isAmazon reads. The delegate below is called either way.
        if (FriendsApplication.getPreferences().isRatingEnabled()) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(FriendsApplication.getInstance());

            Bundle bundle = new Bundle();
            Bundle[] items = new Bundle[1];
            items[0] = new Bundle();
            items[0].putString(FirebaseAnalytics.Param.ITEM_NAME, streamId);
            bundle.putParcelableArray(FirebaseAnalytics.Param.ITEMS, items);
            bundle.putString(FirebaseAnalytics.Param.CURRENCY, currencyName);
            // value is unboxed here, so a null value throws.
            bundle.putDouble(FirebaseAnalytics.Param.VALUE, value);

            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, bundle);

            // The debug entry shows the item bundle's toString wrapped in brackets, not a real
            // array.
            Map<String, String> hashMap = FileUtils.mapBuilder()
                    .put(FirebaseAnalytics.Param.ITEMS, "[" + items[0] + "]")
                    .put(FirebaseAnalytics.Param.CURRENCY, currencyName)
                    .put(FirebaseAnalytics.Param.VALUE, String.valueOf(value))
                    .build();
            logToDebug(FirebaseAnalytics.Event.PURCHASE, hashMap);
        }
        if (this.delegate != null) {
            this.delegate.logValue(streamId, currencyName, value);
        }
    }

    @Override
    public void logWarning(int value, String from) {
        // Mirrors logError but reports SPEND_VIRTUAL_CURRENCY and puts the source under
        // "scene_name".
        String currency = "RUBIES";
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(FriendsApplication.getInstance());

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, currency);
        bundle.putInt(FirebaseAnalytics.Param.VALUE, value);
        bundle.putString("scene_name", from);

        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, bundle);

        Map<String, String> hashMap = FileUtils.mapBuilder()
                .put(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, currency)
                .put(FirebaseAnalytics.Param.VALUE, String.valueOf(value))
                .put("scene_name", from)
                .build();
        logToDebug(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, hashMap);
    }

    @Override
    public String getConfig(String key) {
        if (this.params == null) {
            // Built once from the default FirebaseApp's options. Keys outside this set and options
            // that are null both yield an empty string.
            final FirebaseOptions config = FirebaseApp.getInstance().getOptions();
            this.params = new HashMap<String, String>() {{
                put("APIKey", config.getApiKey());
                put("bundleID", config.getApplicationId());
                put("trackingID", config.getGaTrackingId());
                put("GCMSenderID", config.getGcmSenderId());
                put("projectID", config.getProjectId());
                put("databaseURL", config.getDatabaseUrl());
                put("storageBucket", config.getStorageBucket());
            }};
        }
        String value = this.params.get(key);
        if (value == null) value = "";
        return value;
    }

}
