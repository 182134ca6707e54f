/*
 * Keeps a foreground flag in the notification preferences up to date by writing it through a
 * NotificationStore from lifecycle callbacks: start and resume set it true, while pause, destroy
 * and attach set it false, and create and activity results leave it alone.
 */
package app.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralverex.FriendsApplication;

import app.activity.LifecycleListener;

public class ForegroundStateListener
        implements LifecycleListener
{
    private final NotificationStore store;

    /**
     * The store is built from the application instance, not from an activity context.
     */
    public ForegroundStateListener()
    {
        store = LocalNotificationsManager.createStore(FriendsApplication.getInstance());
    }

    /**
     * Builds a fresh store from the given context so the flag can be cleared without a listener
     * instance; it always returns true.
     */
    public static boolean clearForeground(Context context)
    {
        LocalNotificationsManager.createStore(context).setAppInForeground(false);
        return true;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
    }

    @Override
    public void onResume()
    {
        if (store == null)
        {
            return;
        }
        store.setAppInForeground(true);
    }

    @Override
    public void onStart()
    {
        if (store == null)
        {
            return;
        }
        store.setAppInForeground(true);
    }

    @Override
    public void onPause()
    {
        if (store == null)
        {
            return;
        }
        store.setAppInForeground(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

    }

    @Override
    public void onDestroy()
    {
        if (store == null)
        {
            return;
        }
        store.setAppInForeground(false);
    }

    @Override
    public void onAttached()
    {
        if (store == null)
        {
            return;
        }
        store.setAppInForeground(false);
    }
}
