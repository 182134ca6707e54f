/*
 * Checks the app's wiring at start: its preferences class, store name "Google" and Firebase
 * analytics. It then checks that the splash starts AppActivity and finishes itself. Last, it
 * checks that the game activity built from that intent holds a PurchaseController.
 */
package apptest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ralverex.FriendsApplication;
import com.ralverex.analytics.FirebaseAnalyticsManager;
import com.ralverex.bigfishreplacer.PurchaseController;
import com.velnolor.il4.AppActivity;
import com.velnolor.il4.AppSplashActivity;
import com.velnolor.il4.FlavorGamePreferences;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.bridge.PlatformServices;
import app.game.PurchaseServiceHolder;

public class StartTest extends AppTestBase {

    @Test
    public void splashOpensTheGameWhichHoldsThePlayPurchaseController() {
        assertTrue(FriendsApplication.getPreferences() instanceof FlavorGamePreferences);
        assertEquals("Google", FriendsApplication.getStoreName());
        assertTrue(PlatformServices.getAnalytics() instanceof FirebaseAnalyticsManager);

        AppSplashActivity splash = Robolectric.buildActivity(AppSplashActivity.class).setup().get();
        // Null if the splash started nothing, in which case the next line throws.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Built from the splash's own intent, so the game activity receives what the splash sent.
        Robolectric.buildActivity(AppActivity.class, next).setup();
        assertTrue(PurchaseServiceHolder.getInstance().getPurchaseService() instanceof PurchaseController);
    }
}
