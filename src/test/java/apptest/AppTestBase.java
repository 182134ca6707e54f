/*
 * Before each test, static singletons are nulled and static registries emptied through reflection.
 * The default FirebaseApp is then initialized again, the offline flag cleared, and the billing
 * store and recorded native calls reset. Tests use startGame to bring up the activity, idle to run
 * posted work, and calls to read what the game was told.
 */
package apptest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import androidx.core.content.FileProvider;

import com.android.billingclient.api.a_2;
import com.ralverex.FriendsApplication;
import com.ralverex.bigfish.BigFishNativeBridge;
import com.ralverex.crashmanager.CrashManager;
import com.ralverex.firebase.FirebaseAuthManager;
import com.ralverex.firebase.FirebaseDatabaseManager;
import com.ralverex.firebase.FirestoreManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.velnolor.il4.AppActivity;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.activity.LifecycleUtils;
import app.notification.LocalNotificationsManager;
import com.google.firebase.FirebaseApp;
import nativegame.ShadowBigFishNativeBridge;

/**
 * Clears the process-wide state that Robolectric keeps between tests, and starts the game as the
 * launcher does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * The Robolectric application, fetched again before every test.
     */
    protected Application app;

    @Before
    public void resetProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        setStatic(FriendsApplication.class, "storagePath", null);
        setStatic(LocalNotificationsManager.class, "instance", null);
        setStatic(CrashManager.class, "instance", null);
        setStatic(FirebaseAuthManager.class, "instance", null);
        setStatic(FirebaseDatabaseManager.class, "instance", null);
        setStatic(FirestoreManager.class, "instance", null);
        setStatic(Cocos2dxHelper.class, "activity", null);
        ((List<?>) getStatic(LifecycleUtils.class, "listeners")).clear();
        ((List<?>) getStatic(BigFishNativeBridge.class, "pendingLogs")).clear();
        setStatic(FirebaseAnalytics.class, "instance", null);
        ((Map<?, ?>) getStatic(FirebaseApp.class, "apps")).clear();
        ((Map<?, ?>) getStatic(FirebaseAuth.class, "instances")).clear();
        ((Map<?, ?>) getStatic(FirebaseFirestore.class, "instances")).clear();
        ((Map<?, ?>) getStatic(FileProvider.class, "sCache")).clear();
        // Must come after the apps map is cleared; in the other order, clearing would remove the
        // default app just created.
        FirebaseApp.initializeApp(app);
        FirebaseAuth.offline = false;
        a_2.clearStore();
        ShadowBigFishNativeBridge.reset();
    }

    /**
     * Reaches private static fields by name. A wrong name throws NoSuchFieldException and fails
     * the test in setup rather than silently skipping the reset.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null target is accepted only because the field is static.
        field.set(null, value);
    }

    protected static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** The game activity, created, started and resumed. */
    protected ActivityController<AppActivity> startGame() {
        // setup runs create, start, postCreate, resume and visible. Idling afterwards runs the
        // work posted to the main looper during startup.
        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
        idle();
        return game;
    }

    protected static void idle() {
        // Runs the tasks already queued on the main looper; tests call it wherever results arrive
        // by posting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The game stand-in's calls of this native since the last clear. */
    protected static List<String> calls(String nativeName) {
        List<String> result = new ArrayList<>();
        // Holds the list's lock while iterating so a call recorded at the same time cannot disturb
        // the loop. The returned copy lets tests filter without the lock.
        synchronized (ShadowBigFishNativeBridge.calls) {
            for (String call : ShadowBigFishNativeBridge.calls) {
                // Matching on the name plus "(" keeps nativeGameAppCallFunction from also matching
                // nativeGameAppCallFunctionWithString.
                if (call.startsWith(nativeName + "(")) result.add(call);
            }
        }
        return result;
    }
}
