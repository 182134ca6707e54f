/*
 * Keeps notification texts, a fire flag, a rotating message index and a foreground flag in a
 * package-specific SharedPreferences file. The texts and fire flag are loaded once into a
 * NotificationContent at construction, and setContent changes only that in-memory copy until
 * persistStore writes it back. The index and the foreground flag are instead read from and
 * committed to preferences on every call.
 */
package app.notification;

import android.content.Context;
import android.content.SharedPreferences;

import utils.FileUtils;

import java.util.Date;

import com.velnolor.il4.R;

import logging.Logger;

public class NotificationStore
{
    private static final Logger logger = Logger.getLogger("LocalNotificationInfo");

    private final Context context;
    private NotificationContent content;

    /**
     * Construction reads the saved content at once, so a new store reflects what was last
     * persisted.
     */
    protected NotificationStore(Context context)
    {
        this.context = context;
        initStore();
    }

    private SharedPreferences getPreferences()
    {
        // The file name is the package name followed by _notifications.
        String name = context.getPackageName() + "_notifications";
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private void initStore()
    {
        content = new NotificationContent(getPreferences());
    }

    public Context getContext()
    {
        return context;
    }

    public int getMessageIndex()
    {
        return getPreferences().getInt("Key_NotificationMessageIndex", 0);
    }

    public int getNotificationColor()
    {
        return 0xFFFF9000;
    }

    public int getSmallIcon()
    {
        return R.drawable.ic_notification;
    }

    public String getMessage(int i)
    {
        return content.getMessage(i);
    }

    public String getTitle()
    {
        return content.getTitle();
    }

    public boolean isAppInForeground()
    {
        return getPreferences().getBoolean("Key_AppIsInForeground", false);
    }

    public boolean isNeedToFire()
    {
        return content.isNeedToFire();
    }

    /**
     * Cycles through 0, 1 and 2 to match the three messages, so 2 becomes 0; commit writes
     * synchronously.
     */
    public void advanceMessageIndex()
    {
        int index = getMessageIndex();
        index = (index + 1) % 3;
        getPreferences().edit().putInt("Key_NotificationMessageIndex", index).commit();
    }

    public void persistStore()
    {
        content.saveToPreferences(getPreferences());
    }

    public void setAppInForeground(boolean isInForeground)
    {
        SharedPreferences preferences = getPreferences();
        preferences.edit().putBoolean("Key_AppIsInForeground", isInForeground).commit();
    }

    public void setContent(NotificationContent content)
    {
        this.content = content;
    }

    /**
     * Holds a title and exactly three messages; needToFire is set only by the four-text
     * constructor or read from preferences.
     */
    public static final class NotificationContent
    {
        private String title = "";
        private final String[] messages = new String[3];
        private String date = null;
        private boolean needToFire = false;

        public NotificationContent()
        {
            messages[0] = "";
            messages[1] = "";
            messages[2] = "";
        }

        public NotificationContent(String title, String text1, String text2, String text3)
        {
            messages[0] = text1;
            messages[1] = text2;
            messages[2] = text3;
            this.title = title;
            needToFire = true;
        }

        /**
         * Missing keys fall back to empty strings, a null date and no firing; the flag is stored
         * as an int, and any value above 0 means true.
         */
        public NotificationContent(SharedPreferences preferences)
        {
            this();

            date = preferences.getString("Key_LocalNotificationsDate", null);
            needToFire = preferences.getInt("Key_IsNeedToFire", 0) > 0;
            title = preferences.getString("Key_Title", "");
            messages[0] = preferences.getString("Key_Message1", "");
            messages[1] = preferences.getString("Key_Message2", "");
            messages[2] = preferences.getString("Key_Message3", "");
        }

        /**
         * An index of 3 or more gives an empty string; a negative index throws
         * ArrayIndexOutOfBoundsException.
         */
        public String getMessage(int i)
        {
            if (i >= this.messages.length)
            {
                return "";
            }
            return messages[i];
        }

        public String getTitle()
        {
            return title;
        }

        public boolean isNeedToFire()
        {
            return needToFire;
        }

        /**
         * Writes all fields in one synchronous commit, storing the formatted current date rather
         * than the date that was loaded.
         */
        public void saveToPreferences(SharedPreferences preferences)
        {
            // Changes the date to today
            String todayDate = FileUtils.formatDate(new Date(), null);
            preferences.edit()
                .putString("Key_LocalNotificationsDate", todayDate)
                .putInt("Key_IsNeedToFire", needToFire?1:0)
                .putString("Key_Title", title)
                .putString("Key_Message1", messages[0])
                .putString("Key_Message2", messages[1])
                .putString("Key_Message3", messages[2])
                .commit();
            date = todayDate;
        }

    }

}
