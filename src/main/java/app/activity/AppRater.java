package app.activity;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralverex.FriendsApplication;
import com.ralverex.bigfish.BigFishNativeBridge;

/**
 * Asks the player to rate the game on its store page, at most once per rating interval.
 */
public class AppRater {

    /**
     * -1 marks the interval as not yet read. showRatingPrompt reads it on first use.
     */
    private long ratingInterval = -1;

    private SharedPreferences getPreferences() {
        return FriendsApplication.getInstance().getSharedPreferences("AppRater", Context.MODE_PRIVATE);
    }

    /** Opens the game's store page unless the last prompt is less than an interval ago. */
    public void showRatingPrompt() {
        if (ratingInterval < 0) {
            refresh();
        }
        long now = System.currentTimeMillis();
        long last = getPreferences().getLong("LastPromptTime", 0);
        // A stored 0 means never prompted, so the first call always opens the page. After that,
        // with 259,200,000 ms, it waits three days.
        if (last > 0 && now - last < ratingInterval) {
            return;
        }
        // The time is written before the page opens, and synchronously.
        getPreferences().edit().putLong("LastPromptTime", now).commit();
        BigFishNativeBridge.getGameManager().openAppPage(FriendsApplication.getInstance().getPackageName());
    }

    /** Rated: the next prompt waits a whole interval. */
    public void onRatingComplete() {
        getPreferences().edit().putLong("LastPromptTime", System.currentTimeMillis()).commit();
    }

    /** Reads the rating interval from the config again. */
    public void refresh() {
        ratingInterval = FriendsApplication.getPreferences().getRatingInterval();
    }
}
