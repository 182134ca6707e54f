/*
 * Checks how the bridge's event calls reach Firebase Analytics and the Java log file. Event ids
 * are EventId ordinals. Tests read the recorded event names, and the parameter bundle of the last
 * event, from the analytics instance. They scan LogJava.txt through FileUtils.readText with "\r"
 * removed.
 */
package apptest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralverex.FriendsApplication;
import com.ralverex.bigfish.BigFishNativeBridge;

import org.junit.Test;

import java.io.File;
import java.util.List;

import app.bridge.PlatformServices;
import app.game.EventId;
import utils.FileUtils;

public class AnalyticsTest extends AppTestBase {

    private List<String> names() {
        return FirebaseAnalytics.getInstance(app).getEventNames();
    }

    /**
     * Parameters of the most recent event; get(-1) throws when no event has been logged.
     */
    private Bundle lastParams() {
        List<Bundle> params = FirebaseAnalytics.getInstance(app).getEventParams();
        return params.get(params.size() - 1);
    }

    /**
     * String.valueOf turns an unreadable or missing file into the text "null", so the contains
     * checks then fail instead of throwing.
     */
    private String javaLog() {
        return String.valueOf(FileUtils.readText(new File(FriendsApplication.getStoragePath(), "LogJava.txt"), false));
    }

    /**
     * Plain ReportEvent sends GAME_STARTED but not GAME_HINT_REQUEST, whereas ReportEventWithID
     * does send the hint request with its text as param1. The unknown id 99 sends nothing in
     * either form and is written to the log.
     */
    @Test
    public void knownEventIdsAreSentExceptHintRequests() {
        startGame();
        BigFishNativeBridge.ReportEvent(EventId.GAME_STARTED.ordinal());
        BigFishNativeBridge.ReportEvent(EventId.GAME_HINT_REQUEST.ordinal());
        BigFishNativeBridge.ReportEvent(99);
        assertEquals(List.of("GAME_STARTED"), names());

        BigFishNativeBridge.ReportEventWithID(EventId.GAME_HINT_REQUEST.ordinal(), "hint 3");
        BigFishNativeBridge.ReportEventWithID(99, "none");
        assertEquals(List.of("GAME_STARTED", "GAME_HINT_REQUEST"), names());
        assertEquals("hint 3", lastParams().getString("param1"));
        assertTrue(javaLog().contains("ReportEventGeneric: GAME_HINT_REQUEST [param1 = hint 3]"));
        assertTrue(javaLog().contains("ReportEvent doesn't exists with id = 99"));
    }

    /**
     * Custom names are cut to 40 characters, and their periods, colons, semicolons and spaces
     * become underscores. So "level.done: 1;extra..." turns into
     * "level_done__1_extra_words_past_the_forty", exactly 40 characters.
     */
    @Test
    public void customEventsAreCleanedAndCurrencyIsReported() {
        startGame();
        BigFishNativeBridge.ReportCustomEvent("level.done: 1;extra words past the forty character limit", "x");
        assertEquals("level_done__1_extra_words_past_the_forty", names().get(0));
        assertEquals("x", lastParams().getString("param1"));

        BigFishNativeBridge.ReportCustomEventWithParameterName("shop open", "from", "map");
        assertEquals("shop_open", names().get(1));
        assertEquals("map", lastParams().getString("from"));

        BigFishNativeBridge.ReportEventSpendVirtualCurrency(20, "Shop");
        assertEquals(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, names().get(2));
        assertEquals(20, lastParams().getInt(FirebaseAnalytics.Param.VALUE));
        assertEquals("Shop", lastParams().getString("scene_name"));

        BigFishNativeBridge.ReportEventEarnVirtualCurrency(5, "LOGGED");
        assertEquals(FirebaseAnalytics.Event.EARN_VIRTUAL_CURRENCY, names().get(3));
        assertEquals("LOGGED", lastParams().getString("from"));
        assertTrue(javaLog().contains("ReportEventGeneric: shop_open [from = map]"));
    }

    /**
     * Values come from the test's Firebase options, and an unknown key gives an empty string; no
     * game start is needed.
     */
    @Test
    public void optionsComeFromTheFirebaseSettings() {
        assertEquals("il4-api-key", BigFishNativeBridge.Firebase_GetOptions("APIKey"));
        assertEquals("1:000000000000:android:0000000000000000", BigFishNativeBridge.Firebase_GetOptions("bundleID"));
        assertEquals("il4-project", BigFishNativeBridge.Firebase_GetOptions("projectID"));
        assertEquals("il4-project.appspot.com", BigFishNativeBridge.Firebase_GetOptions("storageBucket"));
        assertEquals("", BigFishNativeBridge.Firebase_GetOptions("nothing"));
    }

    /**
     * logValue must not send a PURCHASE event, and it works without the game having been started.
     */
    @Test
    public void purchaseValueIsNotSentInThisFlavor() {
        PlatformServices.getAnalytics().logValue("com.velnolor.il4f2p.gems", "USD", 4.99);
        assertFalse(names().contains(FirebaseAnalytics.Event.PURCHASE));
    }
}
