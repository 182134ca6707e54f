package com.microsoft.appcenter.crashes;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the crash-report service: keeps and prints each report it is sent; sends nothing.
 */
public final class Crashes {

    private static final List<Report> reports = new ArrayList<>();

    private Crashes() {
    }

    public static synchronized void trackError(Throwable error, Map<String, String> properties, Iterable<ErrorAttachmentLog> attachments) {
        Report report = new Report(error, properties, attachments);
        Log.i("Crashes", "report " + error + " " + properties + " " + report.attachments.size() + " attachment(s)");
        reports.add(report);
    }

    /**
     * App Center's Crashes has no such reader; it lets a run check which errors were reported.
     */
    public static synchronized List<Report> getReports() {
        return new ArrayList<>(reports);
    }

    public static final class Report {
        public final Throwable error;
        public final Map<String, String> properties;
        public final List<ErrorAttachmentLog> attachments = new ArrayList<>();

        Report(Throwable error, Map<String, String> properties, Iterable<ErrorAttachmentLog> attachments) {
            this.error = error;
            this.properties = properties;
            if (attachments != null) {
                for (ErrorAttachmentLog attachment : attachments) this.attachments.add(attachment);
            }
        }
    }
}
