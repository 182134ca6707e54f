/*
 * Clears the stored foreground state on any broadcast with a non-null intent. Only for
 * ACTION_BOOT_COMPLETED, compared case-insensitively, it builds a notification store and schedules
 * the notification alarm again at the next trigger time.
 */
package com.ralverex.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Keep;

import logging.Logger;

import app.notification.ForegroundStateListener;
import app.notification.LocalNotificationsManager;
import app.notification.NotificationStore;

// Resets the foreground state and reschedules the notification alarm after boot
@Keep
public class WakeUpAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "WakeUpAlarmReceiver";
    private static final Logger _log = Logger.getLogger(TAG);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        _log.info("onReceive begin: " + intent.getAction());

        // The returned flag only decides whether the change is logged; the clearing happens either
        // way.
        if (ForegroundStateListener.clearForeground(context)) {
            _log.info("onReceive SetIsAppInForeground false");
        }

        String action = intent.getAction();
        // A null action skips rescheduling, but the foreground state has already been cleared.
        if (action != null) {
            if (action.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
                _log.info("onReceive " + action);
                NotificationStore notificationStore = LocalNotificationsManager.createStore(context);
                // Alarms are cleared on reboot, so schedule the notification alarm again
                LocalNotificationsManager.scheduleAlarm(notificationStore, context, LocalNotificationsManager.getNextTriggerTime(), 10631);
            }
        }

    }
}
