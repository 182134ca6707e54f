package logging;

import android.util.Log;

import com.ralverex.FriendsApplication;
import com.ralverex.bigfish.BigFishNativeBridge;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Tagged logger: each line goes to Android's log and to LogJava.txt in the storage path, which
 * crash reports and bug-report mails read. LogJava.txt is moved to LogJava.old.txt once it passes
 * MAX_FILE_SIZE.
 */
public class Logger {

    /**
     * A file that reaches this size is renamed before the next line is appended, so the one kept
     * older file holds about this much text.
     */
    private static final long MAX_FILE_SIZE = 1000000;

    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    /**
     * Each call creates a new Logger, and the tag is its only state, so callers may keep one or
     * ask again.
     */
    public static Logger getLogger(String tag) {
        return new Logger(tag);
    }

    public static void debug(String tag, String message) {
        getLogger(tag).debug(message);
    }

    public static void warn(String tag, String message) {
        getLogger(tag).warn(message);
    }

    public void debug(String message) {
        write(Log.DEBUG, "D", message);
    }

    public void info(String message) {
        write(Log.INFO, "I", message);
    }

    public void warn(String message) {
        write(Log.WARN, "W", message);
    }

    public void error(String message) {
        write(Log.ERROR, "E", message);
    }

    public void error(String message, Exception e) {
        write(Log.ERROR, "E", message + ": " + Log.getStackTraceString(e));
    }

    /**
     * Logs as info; with toGameConsole the line is also shown on the game's console (only there,
     * as it is already in LogJava.txt).
     */
    public void log(boolean toGameConsole, String message) {
        info(message);
        if (toGameConsole) {
            BigFishNativeBridge.logToConsole(tag + ": " + message, true);
        }
    }

    private void write(int priority, String level, String message) {
        Log.println(priority, tag, message);
        // Before the application object exists there is no storage path, so the line reaches
        // Android's log only.
        if (FriendsApplication.getInstance() == null) {
            return;
        }
        // Every instance shares this class lock, so rotation and appends from several threads
        // never interleave.
        synchronized (Logger.class) {
            try {
                File file = new File(FriendsApplication.getStoragePath(), "LogJava.txt");
                if (file.length() > MAX_FILE_SIZE) {
                    file.renameTo(new File(file.getParentFile(), "LogJava.old.txt"));
                }
                // SimpleDateFormat isn't thread-safe, hence one per line; Locale.US keeps the
                // digits ASCII.
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
                try (FileWriter out = new FileWriter(file, true)) {
                    out.write(time + " " + level + "/" + tag + ": " + message + "\n");
                }
            } catch (Exception e) {
                // The failure goes only to Android's log; sending it through write() could fail
                // the same way again.
                Log.e(tag, "Cannot write LogJava.txt", e);
            }
        }
    }
}
