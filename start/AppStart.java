/*
 * Runs one start-up under Robolectric and prints, without asserting, what comes up: the
 * application class with its preferences and store name, the analytics backend, the activity the
 * splash opens, the game activity and its purchase service.
 */
import android.app.Activity;
import android.content.Intent;

import com.ralverex.FriendsApplication;
import com.velnolor.il4.AppActivity;
import com.velnolor.il4.AppSplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import app.bridge.PlatformServices;
import app.game.PurchaseServiceHolder;

/**
 * Starts the app as Android does at launch, with Robolectric as the host, and prints what came
 * up.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        FriendsApplication app = FriendsApplication.getInstance();
        System.out.println("Application: " + app.getClass().getName() + " with "
                + FriendsApplication.getPreferences().getClass().getName()
                + " (store " + FriendsApplication.getStoreName() + ")");
        System.out.println("Analytics: " + PlatformServices.getAnalytics().getClass().getName());

        AppSplashActivity splash = Robolectric.buildActivity(AppSplashActivity.class).setup().get();
        // The splash must have started an activity. Otherwise this is null and the next line
        // throws.
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        System.out.println("Splash permission flow complete, opening: " + next.getComponent().getClassName());

        // Given the splash's intent, as a launch would hand it over.
        Activity game = Robolectric.buildActivity(AppActivity.class, next).setup().get();
        System.out.println("Game activity: " + game.getClass().getName());
        System.out.println("Purchase controller: "
                + PurchaseServiceHolder.getInstance().getPurchaseService().getClass().getName());
    }
}
