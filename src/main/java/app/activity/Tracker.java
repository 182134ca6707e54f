package app.activity;

import android.app.Application;
import android.content.Context;

import java.util.Map;

/**
 * An analytics tracker.
 */
public interface Tracker {

    /**
     * FeatureGate.shouldInit passes the application here only when analytics is on and the
     * application is not null.
     */
    void attachContext(Context context);

    boolean initialize(Application application);

    /** Virtual currency earned. */
    void logError(int value, String from);

    void logEvent(String name, Map<String, String> params, boolean isAntrvalEvent);

    /** A purchase's value. */
    void logValue(String streamId, String currencyName, Double value);

    /** Virtual currency spent. */
    void logWarning(int value, String from);

    String getConfig(String key);
}
