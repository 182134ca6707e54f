/*
 * Schedules a daily notification alarm at 17:00 and a one-shot debug alarm, both as AlarmManager
 * broadcasts to AlarmDailyReceiver. The shared instance creates its NotificationStore only in
 * initialize. That runs once the post-notification permission is granted, either at once or
 * through the permission callback. Texts set before then wait in pendingContent until initialize
 * applies them. Applying texts saves them to the store. Then scheduleAlarm cancels the old daily
 * alarm and sets a new one only if the content is marked to fire.
 */
package app.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.ralverex.FriendsApplication;
import com.ralverex.notification.AlarmDailyReceiver;
import com.ralverex.permission.PermissionHelper;

import app.notification.NotificationStore.NotificationContent;

import utils.FileUtils;

import logging.Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.cocos2dx.lib.Cocos2dxActivity;

@SuppressWarnings("WeakerAccess")
public class LocalNotificationsManager
{
    private static final Logger logger = Logger.getLogger("LocalNotificationsManag");

    private static LocalNotificationsManager instance;

    /**
     * Stays null until initialize runs; methods that need it return early, or buffer their input,
     * while it is null.
     */
    private NotificationStore store;
    /**
     * Only the latest texts given before initialization are kept; initialize applies them once and
     * then clears this field.
     */
    private NotificationContent pendingContent = null;

    /**
     * Rebuilds the PendingIntent used by the daily alarm, with the same receiver and request code
     * 10631. FLAG_CANCEL_CURRENT discards any existing match, and the new intent is then cancelled
     * as well.
     */
    private static void cancelDailyAlarm(Context context)
    {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmDailyReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 10631, intent,
                                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent != null) pendingIntent.cancel();
    }

    /**
     * Adds the minutes and sets the seconds to 0, except for one minute with 31 or more seconds,
     * which become 30; milliseconds stay. Example: at 10:00:45 plus 1 gives 10:01:45, so 10:01:30;
     * at 10:00:20 it gives 10:01:00.
     */
    private static Date computeTriggerDate(int minutes)
    {
        Date now = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        calendar.add(Calendar.MINUTE, minutes);
        if (minutes == 1 && calendar.get(Calendar.SECOND) >= 31)
        {
            calendar.set(Calendar.SECOND, 30);
        }
        else
        {
            calendar.set(Calendar.SECOND, 0);
        }
        return calendar.getTime();
    }

    /**
     * Keeps the day of the given date in the default time zone and sets 17:00:00; milliseconds are
     * left unchanged.
     */
    private static Date atFivePm(Date date)
    {
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        gregorianCalendar.setTimeZone(TimeZone.getDefault());
        gregorianCalendar.setTime(date);
        gregorianCalendar.set(Calendar.HOUR_OF_DAY, 17);
        gregorianCalendar.set(Calendar.MINUTE, 0);
        gregorianCalendar.set(Calendar.SECOND, 0);
        return gregorianCalendar.getTime();
    }

    /**
     * Example: at 16:30 this returns today at 17:00; at 18:10 today's 17:00 has passed, so it
     * returns tomorrow at 17:00.
     */
    public static Date getNextTriggerTime()
    {
        Date now = new Date();
        Date todayEvening = atFivePm(now);

        Date time;
        if (todayEvening.getTime() < now.getTime())
        {
            time = tomorrowAtFivePm();
        }
        else
        {
            time = todayEvening;
        }
        return time;
    }

    private static Date tomorrowAtFivePm()
    {
        Date now = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        calendar.add(Calendar.DATE, 1);
        return atFivePm(calendar.getTime());
    }

    /**
     * With the store now set, setNotificationTexts saves and schedules instead of buffering again,
     * and clearing pendingContent afterwards stops a second initialize from reapplying it.
     */
    private void initialize()
    {
        logger.log(true, "InitNotificationInfo");

        store = createStore(FriendsApplication.getInstance());

        if (pendingContent != null)
        {
            setNotificationTexts(pendingContent);
            pendingContent = null;
        }
    }

    public static LocalNotificationsManager getInstance()
    {
        if (instance == null)
        {
            instance = new LocalNotificationsManager();
        }
        return instance;
    }

    public static NotificationStore createStore(Context context)
    {
        return new NotificationStore(context);
    }

    /**
     * Only logs. On API 21 and newer it reports the system's next alarm clock, or else the
     * formatted next-alarm system setting when that string is not empty.
     */
    @SuppressWarnings("deprecation")
    private void logNextAlarm()
    {
        // This is here to see in the logs if the cancel daily work
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Context context = FriendsApplication.getInstance();
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            AlarmManager.AlarmClockInfo alarmClockInfo = alarmManager.getNextAlarmClock();
            if (alarmClockInfo != null)
            {
                long alarmMillis = alarmClockInfo.getTriggerTime();
                Date date = new Date(alarmMillis);
                logger.log(true, "Next Alarm: " + date);
            }
            else
            {
                String otherAlarm = Settings.System.getString(context.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);
                if (!FileUtils.isEmpty(otherAlarm))
                {
                    logger.log(true, "Next Alarm: " + otherAlarm);
                }
            }
        }
    }

    /**
     * Returns true at once when the permission is already held, and false without asking once a
     * denial has been stored. Otherwise it returns the requester's result, and the user's answer
     * reaches onPermissionResult later.
     */
    private boolean requestPostNotificationPermission()
    {
        Cocos2dxActivity activity = Cocos2dxActivity.getActivity();
        if (PermissionHelper.hasNotificationPermission(activity))
        {
            logger.log(true, "RequestPostNotificationPermission: begin - is granted");
            return true;
        }

        SharedPreferences preferences = activity.getSharedPreferences("PostNotificationPermissionPreferences", Context.MODE_PRIVATE);
        boolean userTappedOnNotGranted = preferences.getBoolean("UserTapsOnNotGranted", false);
        if (userTappedOnNotGranted)
        {
            logger.log(true, "RequestPostNotificationPermission: UserTapsOnNotGranted already");
            return false;
        }

        logger.log(true, "RequestPostNotificationPermission: requesting");
        return activity.getPermissionRequester().requestNotificationPermission((isGranted) -> onPermissionResult(preferences, isGranted));
    }

    /**
     * Every call first cancels the daily alarm, including calls with the debug code 10701. When
     * the content should fire, 10631 sets a daily repeating wall-clock wakeup and 10701 a single
     * one. Any other code sets nothing but still returns true; false means needToFire was off.
     */
    public static boolean scheduleAlarm(NotificationStore contentInfo, Context context, Date date, int requestCode)
    {
        cancelDailyAlarm(context);

        boolean result = false;

        if (contentInfo.isNeedToFire())
        {
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, AlarmDailyReceiver.class);
            PendingIntent pendingIntent;
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

            pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, flags);

            long timeMs = date.getTime();
            // 10631 is the daily alarm, 10701 the one-shot debug alarm
            if (requestCode == 10631)
            {
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, timeMs, AlarmManager.INTERVAL_DAY, pendingIntent);
            }
            else if (requestCode == 10701)
            {
                alarmManager.set(AlarmManager.RTC_WAKEUP, timeMs, pendingIntent);
            }
            result = true;
        }
        return result;
    }

    /**
     * Persists the content before scheduling, so the preferences hold the texts and fire flag the
     * alarm is set for.
     */
    private void scheduleDaily()
    {
        if (store == null) return;

        store.persistStore();

        Date triggerTime = getNextTriggerTime();
        boolean scheduled = LocalNotificationsManager.scheduleAlarm(store, store.getContext(), triggerTime, 10631);
        logger.log(true, "TriggerSchedulingAt5PM: " + (!scheduled ? "NO" : triggerTime));

        logNextAlarm();
    }

    /**
     * A denial is committed synchronously, so requestPostNotificationPermission stops asking on
     * later calls.
     */
    private void onPermissionResult(SharedPreferences preferences, boolean isGranted)
    {
        logger.log(true, "RequestPostNotificationPermission: isGranted = " + isGranted);
        if (isGranted)
        {
            initialize();
        }
        else
        {
            preferences.edit()
                .putBoolean("UserTapsOnNotGranted", true)
                .commit();
        }
    }

    /**
     * Replaces the store's content with the debug texts and persists them, so they stay stored
     * until texts are set again; it then schedules one alarm about a minute ahead.
     */
    public void debugTriggerNotification(NotificationContent infos)
    {
        if (store == null) return;

        store.setContent(infos);
        store.persistStore();

        Date time = computeTriggerDate(1);
        boolean scheduled = LocalNotificationsManager.scheduleAlarm(store, store.getContext(), time, 10701);
        logger.log(true, "DebugTriggerNotification: " + (!scheduled ? "NO" : time));
    }
    
    /**
     * Empty content has needToFire false, so persisting it blocks scheduling until new texts
     * arrive. The daily alarm is cancelled even when the store was never created.
     */
    public void cancelAll()
    {
        if (store != null)
        {
            store.setContent(new NotificationContent());
            store.persistStore();
        }
        Context context = FriendsApplication.getInstance();
        cancelDailyAlarm(context);
    }
    
    public void requestPermissionIfNeeded()
    {
        if (FriendsApplication.getPreferences().areNotificationsEnabled())
        {
            if (requestPostNotificationPermission())
            {
                initialize();
            }
        }
    }
    
    public void setNotificationTexts(NotificationContent infos)
    {
        if (store == null)
        {
            pendingContent = infos;
        }
        else
        {
            logger.log(true, "SetNotificationTexts: " + infos.getTitle());
            store.setContent(infos);
            scheduleDaily();
        }
    }

}
