package app.utils;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * File copying, listing and deleting for saves and bug-report attachments.
 */
public final class FileHelper {

    private FileHelper() {
    }

    /** Copies a file, skipping its first skipBytes bytes when given. */
    public static void copyFile(File from, File to, Integer skipBytes) throws IOException {
        // A missing source throws before the destination is opened, so no empty file is left. An
        // existing destination is overwritten.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            if (skipBytes != null) {
                long skipped = 0;
                while (skipped < skipBytes) {
                    // skip may move fewer bytes than asked, so it loops. A skip past the end stops
                    // the loop and leaves an empty copy. Null, zero or negative copies everything.
                    long step = in.skip(skipBytes - skipped);
                    if (step <= 0) break;
                    skipped += step;
                }
            }
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        }
    }

    /** The files of a folder whose names end in the extension; empty when there are none. */
    public static File[] listFiles(File folder, String extension) {
        List<File> result = new ArrayList<>();
        // listFiles gives null for a missing folder, a plain file or an I/O error. The result is
        // then empty.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                // Case-insensitive suffix match, so "SAV" matches "save.sav". A suffix without a
                // dot also matches longer endings.
                if (file.isFile() && file.getName().toLowerCase().endsWith(extension.toLowerCase())) {
                    result.add(file);
                }
            }
        }
        return result.toArray(new File[0]);
    }

    /** Deletes the folder's files of the extension; with mustSucceed a failure throws. */
    public static void deleteFiles(File folder, String extension, boolean mustSucceed) throws IOException {
        for (File file : listFiles(folder, extension)) {
            // Without mustSucceed a failed delete is passed over and the rest go on.
            if (!file.delete() && mustSucceed) {
                throw new IOException("Cannot delete " + file);
            }
        }
    }

    /** Copies the files of the extension into another folder, replacing; with mustSucceed a failure throws. */
    public static void copyFiles(File from, File to, String extension, boolean mustSucceed) throws IOException {
        for (File file : listFiles(from, extension)) {
            try {
                copyFile(file, new File(to, file.getName()), null);
            } catch (IOException e) {
                // With mustSucceed the first failure stops the loop. Files already copied stay.
                if (mustSucceed) throw e;
            }
        }
    }

    /** The app's own external folders need no storage permission from Android 4.4 on. */
    public static boolean isWritableWithoutPermission(File folder) {
        // canWrite is false for a folder that does not exist yet.
        return folder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && folder.canWrite();
    }
}
