/*
 * Handles the daily alarm broadcast by posting a local notification, unless the notification store
 * reports the app in the foreground. onReceive saves the context and a fresh notification store in
 * fields, which PostNotification and PostCustomNotification then read, so both must run after
 * onReceive sets them. The store decides whether to fire and supplies the title, the message for
 * the current index, the icon and the accent color. The index moves on only after posting. Tapping
 * the notification opens the configured main activity and dismisses the notification.
 */
package com.ralverex.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.Keep;

import com.ralverex.FriendsApplication;

import logging.Logger;

import app.activity.AppConfig;
import app.notification.LocalNotificationsManager;
import app.notification.NotificationStore;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

// Alarm receiver for the daily alarm
@Keep
public class AlarmDailyReceiver extends BroadcastReceiver {
    private static final String TAG = "AlarmDailyReceiver";
    private static final Logger _log = Logger.getLogger(TAG);
    private NotificationStore _notificationInfo;
    private Context _context;
    /**
     * Set once the channel is created on API 26 and later, so later posts through this same
     * receiver instance skip creating it again.
     */
    private boolean _isChannelCreated;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        _log.info("onReceive begin: " + intent.getAction());

        _context = context;
        _notificationInfo = LocalNotificationsManager.createStore(context);
        boolean isAppInForeground = _notificationInfo.isAppInForeground();
        _log.info("onReceive isAppInForeground: " + (isAppInForeground ? "1" : "0"));
        // Returning here posts nothing and leaves the message index unchanged.
        if (isAppInForeground) return;

        PostNotification();
    }

    /**
     * advanceMessageIndex runs only after the notification is posted, so a failure while posting leaves the
     * message pending.
     */
    private void PostNotification() {
        int messageIndex = _notificationInfo.getMessageIndex();
        boolean isNeedToFire = _notificationInfo.isNeedToFire();
        // When no notification is due, the index is left where it is, so the same message is used
        // next time.
        if (isNeedToFire) {
            PostCustomNotification(messageIndex);
            _notificationInfo.advanceMessageIndex();
        } else {
            _log.info("isNeedToFire == false");
        }
    }

    private void PostCustomNotification(int messageIndex) {
        _log.info("PostCustomNotification, messageIndex = " + messageIndex);
        final String packageName = _context.getPackageName();
        // The id comes from the package name, so each post replaces the previous notification from
        // this receiver instead of adding another.
        final int notificationId = packageName.hashCode();
        final String channelId = packageName + "_notificationAlarmId";
        final String channelName = packageName + "_notificationName";

        // Notification channels exist only from API 26; on older versions the builder gets the
        // channel id without any channel being created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !_isChannelCreated) {
            NotificationManager notificationManager = _context.getSystemService(NotificationManager.class);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
            _isChannelCreated = true;
        }

        // Get the local notification data
        String contentTitle = _notificationInfo.getTitle();
        // The text is picked by the index read in PostNotification before it is advanced.
        String contentText = _notificationInfo.getMessage(messageIndex);
        int iconResourceId = _notificationInfo.getSmallIcon();
        int accentColor = _notificationInfo.getNotificationColor();

        // Create an app opening intent for notification.
        AppConfig config = FriendsApplication.loadPreferences(_context);
        Intent _intent = new Intent(_context, config.getMainActivityClass());
        // Request code 0 with FLAG_IMMUTABLE, so the intent can't be altered by whoever fires it.
        PendingIntent appIntent = PendingIntent.getActivity(_context, 0, _intent, PendingIntent.FLAG_IMMUTABLE);

        // Create the notification
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().setBigContentTitle(contentTitle).bigText(contentText);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(_context, channelId)
                .setStyle(style)
                .setSmallIcon(iconResourceId)
                .setColor(accentColor)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setChannelId(channelId)
                // Automatically dismiss the notification when it is touched.
                .setAutoCancel(true)
                .setContentIntent(appIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // Trigger the Notification
        NotificationManagerCompat.from(_context).notify(notificationId, notification.build());
    }

}
