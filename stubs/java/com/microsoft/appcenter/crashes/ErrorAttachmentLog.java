package com.microsoft.appcenter.crashes;

/**
 * Stand-in for a crash report's text attachment.
 */
public final class ErrorAttachmentLog {

    public final String text;
    public final String fileName;

    private ErrorAttachmentLog(String text, String fileName) {
        this.text = text;
        this.fileName = fileName;
    }

    public static ErrorAttachmentLog attachmentWithText(String text, String fileName) {
        return new ErrorAttachmentLog(text, fileName);
    }
}
