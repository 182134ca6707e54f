/*
 * Checks local notifications end to end: access requests, how triggers from the native bridge are
 * stored and scheduled as alarms, what the alarm receivers post or reschedule, and how the
 * activity lifecycle marks the app as foreground. State is read back through a NotificationStore
 * created for the app and through Robolectric's alarm and notification shadows. The daily alarm is
 * found by request code 10631 and the one-time alarm by 10701.
 */
package apptest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.ralverex.bigfish.BigFishNativeBridge;
import com.ralverex.notification.AlarmDailyReceiver;
import com.ralverex.notification.WakeUpAlarmReceiver;
import com.velnolor.il4.AppActivity;
import com.velnolor.il4.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.List;

import app.notification.LocalNotificationsManager;
import app.notification.NotificationStore;

public class NotificationsTest extends AppTestBase {

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Compares each scheduled alarm's PendingIntent request code and returns the first match, or
     * null when no alarm has that code.
     */
    private ScheduledAlarm alarm(int requestCode) {
        for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == requestCode) return alarm;
        }
        return null;
    }

    /**
     * Each call asks the manager for a store, so every read reflects what the code under test has
     * saved.
     */
    private NotificationStore store() {
        return LocalNotificationsManager.createStore(app);
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Notifications allowed and asked for, so the manager is ready. */
    private ActivityController<AppActivity> startWithAccess() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<AppActivity> game = startGame();
        BigFishNativeBridge.LocalNotifications_RequestAccess();
        return game;
    }

    @Test
    public void grantedAccessSchedulesTheTextsGivenBefore() {
        AppActivity game = startGame().get();
        // A trigger added before access is granted stores its texts but schedules no alarm.
        // Granting access through onRequestPermissionsResult then sets the daily alarm with those
        // earlier texts.
        BigFishNativeBridge.LocalNotifications_AddTrigger(true, "Title", "one", "two", "three");
        BigFishNativeBridge.LocalNotifications_RequestAccess();
        assertNull(alarm(10631));

        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        assertTrue(store().isNeedToFire());
        // Messages are indexed from 0, so index 1 is the second text, two.
        assertEquals("two", store().getMessage(1));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm(10631).getIntervalMs());
    }

    @Test
    public void refusedAccessIsRememberedAndNotAskedAgain() {
        AppActivity game = startGame().get();
        BigFishNativeBridge.LocalNotifications_RequestAccess();
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        // The denial is remembered under UserTapsOnNotGranted. A later request therefore starts no
        // new permission prompt, and the last request is still the same object.
        BigFishNativeBridge.LocalNotifications_RequestAccess();
        assertSame(request, shadowOf(game).getLastRequestedPermission());
        assertTrue(game.getSharedPreferences("PostNotificationPermissionPreferences", 0).getBoolean("UserTapsOnNotGranted", false));
    }

    @Test
    public void repeatingTriggerIsDailyAtFiveAndOneTimeTriggerAMinuteAhead() {
        startWithAccess();
        BigFishNativeBridge.LocalNotifications_AddTrigger(true, "Daily", "a", "b", "c");
        // A repeating trigger sets an alarm for 17:00 local time, no later than one day from now.
        // For example, a trigger added at 18:30 fires at 17:00 the next day.
        ScheduledAlarm daily = alarm(10631);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(daily.getTriggerAtMs());
        assertEquals(17, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        assertTrue(daily.getTriggerAtMs() > System.currentTimeMillis() - 1000);
        assertTrue(daily.getTriggerAtMs() <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
        assertEquals("Daily", store().getTitle());

        long before = System.currentTimeMillis();
        // A one-time trigger sets a non-repeating alarm within 90 seconds, replaces the stored
        // title, and cancels the daily alarm's PendingIntent.
        BigFishNativeBridge.LocalNotifications_AddTrigger(false, "Once", "x", "y", "z");
        ScheduledAlarm once = alarm(10701);
        assertEquals(0, once.getIntervalMs());
        assertTrue(once.getTriggerAtMs() > before && once.getTriggerAtMs() <= before + 90_000);
        assertEquals("Once", store().getTitle());
        assertTrue(shadowOf(daily.operation).isCanceled());
    }

    @Test
    public void removeTriggerEmptiesTheTextsAndCancelsTheDailyAlarm() {
        startWithAccess();
        BigFishNativeBridge.LocalNotifications_AddTrigger(true, "Daily", "a", "b", "c");
        ScheduledAlarm daily = alarm(10631);

        // Removing the trigger clears the fire flag, empties the title and cancels the daily
        // alarm.
        BigFishNativeBridge.LocalNotifications_RemoveTrigger();
        assertFalse(store().isNeedToFire());
        assertEquals("", store().getTitle());
        assertTrue(shadowOf(daily.operation).isCanceled());
    }

    @Test
    public void alarmPostsInTheBackgroundAndMovesToTheNextMessage() {
        ActivityController<AppActivity> game = startWithAccess();
        BigFishNativeBridge.LocalNotifications_AddTrigger(true, "Come back", "m0", "m1", "m2");

        // While the game is in the foreground, the receiver posts nothing.
        new AlarmDailyReceiver().onReceive(app, new Intent());
        assertTrue(posted().isEmpty());

        game.pause().stop();
        AlarmDailyReceiver receiver = new AlarmDailyReceiver();
        // Each alarm replaces the single notification and cycles through the three texts: m0, m1,
        // m2, then m0 again on the fourth alarm. After that the stored index is 1.
        for (int i = 0; i < 4; i++) {
            receiver.onReceive(app, new Intent());
            Notification notification = posted().get(0);
            assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("m" + (i % 3), notification.extras.getString(Notification.EXTRA_TEXT));
        }
        Notification notification = posted().get(0);
        assertEquals(1, posted().size());
        // The small icon, accent colour and channel id are fixed, and tapping the notification
        // opens AppActivity.
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        assertEquals(0xFFFF9000, notification.color);
        assertEquals(app.getPackageName() + "_notificationAlarmId", notification.getChannelId());
        assertEquals(AppActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1, store().getMessageIndex());
    }

    @Test
    public void alarmPostsNothingWhenNothingIsMarkedToFire() {
        startWithAccess().pause();
        BigFishNativeBridge.LocalNotifications_AddTrigger(true, "T", "a", "b", "c");
        BigFishNativeBridge.LocalNotifications_RemoveTrigger();
        // After removal the fire flag is off, so even a background alarm posts nothing.
        new AlarmDailyReceiver().onReceive(app, new Intent());
        assertTrue(posted().isEmpty());
    }

    @Test
    public void wakeUpClearsTheForegroundAndBootSetsTheDailyAlarmAgain() {
        startWithAccess();
        BigFishNativeBridge.LocalNotifications_AddTrigger(true, "T", "a", "b", "c");
        // The daily alarm is cancelled by hand, so only the boot path can set it again.
        alarms().cancel(alarm(10631).operation);
        assertTrue(store().isAppInForeground());

        // Any other action only clears the foreground flag and sets no alarm. A boot-completed
        // intent restores the daily repeating alarm.
        new WakeUpAlarmReceiver().onReceive(app, new Intent("some.other.ACTION"));
        assertFalse(store().isAppInForeground());
        assertNull(alarm(10631));

        new WakeUpAlarmReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm(10631).getIntervalMs());
    }

    @Test
    public void gameLifecycleMarksTheForeground() {
        ActivityController<AppActivity> game = startGame();
        // Starting and resuming mark the app as foreground, and pausing clears the mark.
        // Destroying the activity leaves it cleared.
        assertTrue(store().isAppInForeground());
        game.pause();
        assertFalse(store().isAppInForeground());
        game.resume();
        assertTrue(store().isAppInForeground());
        game.pause().stop().destroy();
        assertFalse(store().isAppInForeground());
    }
}
