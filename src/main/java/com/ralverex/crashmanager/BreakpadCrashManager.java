/*
 * Crash reporting that prepares a Breakpad dump folder under the app's storage path and sends
 * exceptions and manual reports to the crash-report service. Custom keys and a rolling list of
 * recent log lines are shared state, guarded by the synchronized overrides. Each report carries a
 * copy of the keys and the log lines as breadcrumbs.txt; manual reports also add the body, a log
 * report and the current profile.
 */
package com.ralverex.crashmanager;

import android.app.Activity;

import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.crashes.ErrorAttachmentLog;
import com.ralverex.FriendsApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import utils.FileUtils;

/**
 * Crash manager that sets up native Breakpad dumps and sends reports to the crash-report service
 * with the custom keys, the recent log lines and the game's logs and profile.
 */
public class BreakpadCrashManager extends CrashManagerBase {

    private static final int MAX_LOG_LINES = 100;
    /**
     * Passed as both arguments of buildLogReport when a manual report is sent.
     */
    private static final int REPORT_LOG_LENGTH = 100000;

    private final Map<String, String> customKeys = new HashMap<>();
    private final List<String> logLines = new ArrayList<>();

    public BreakpadCrashManager(Activity activity, boolean isAndroidGoogle, Runnable onInitialized) {
        File dumps = new File(FriendsApplication.getStoragePath(), "Breakpad");
        dumps.mkdirs();
        setUpBreakpad(dumps.getAbsolutePath());
        // The store key is "Google" for Google builds, otherwise the store name from the
        // application.
        customKeys.put("store", isAndroidGoogle ? "Google" : FriendsApplication.getStoreName());
        if (onInitialized != null) {
            onInitialized.run();
        }
    }

    @Override
    protected synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    /** Keeps the last MAX_LOG_LINES lines. */
    @Override
    protected synchronized void addLog(String value) {
        logLines.add(value);
        if (logLines.size() > MAX_LOG_LINES) {
            // Removes from the front, so the list keeps the newest lines in arrival order; with
            // the cap of 100, adding the 101st line drops the first.
            logLines.remove(0);
        }
    }

    @Override
    protected synchronized void saveException(Throwable exception) {
        // The key map is copied so that later setCustomKey calls do not change what this report
        // carries.
        Crashes.trackError(exception, new HashMap<>(customKeys), attachments());
    }

    /** A report carrying the body, the logs and the current profile. */
    @Override
    protected synchronized void sendReport(String title, String body) {
        List<ErrorAttachmentLog> attachments = attachments();
        // Index 0 puts the body ahead of the breadcrumbs that attachments() has already added.
        attachments.add(0, ErrorAttachmentLog.attachmentWithText(body, "report.txt"));
        attachments.add(ErrorAttachmentLog.attachmentWithText(buildLogReport(REPORT_LOG_LENGTH, REPORT_LOG_LENGTH).toString(), "logs.txt"));
        File profile = findProfileFile();
        if (profile != null) {
            attachments.add(ErrorAttachmentLog.attachmentWithText(String.valueOf(FileUtils.readText(profile, true)), profile.getName()));
        }
        Crashes.trackError(new Exception(title), new HashMap<>(customKeys), attachments);
    }

    private List<ErrorAttachmentLog> attachments() {
        List<ErrorAttachmentLog> result = new ArrayList<>();
        // With no log lines the list starts empty and no breadcrumbs attachment is sent.
        if (!logLines.isEmpty()) {
            result.add(ErrorAttachmentLog.attachmentWithText(String.join("\n", logLines), "breadcrumbs.txt"));
        }
        return result;
    }
}
