package storage;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Reads the rating-prompt settings file: a first line true or false, a second line the rating
 * interval in milliseconds.
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    private static String readLine(File file, int index) {
        try {
            // Each call rereads the whole file. Any read failure, including a missing file or
            // malformed UTF-8, gives null.
            List<String> lines = Files.readAllLines(file.toPath());
            return lines.size() > index ? lines.get(index).trim() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The first line as a boolean; null when missing or neither true nor false. */
    public static Boolean readBoolean(File file) {
        String line = readLine(file, 0);
        // The match is case-sensitive after trimming, so "True" gives null.
        return "true".equals(line) ? Boolean.TRUE : "false".equals(line) ? Boolean.FALSE : null;
    }

    /** The second line as a number; null when missing or not a number. */
    public static Long readLong(File file) {
        try {
            // Long.valueOf(null) throws, so a missing second line also ends in null.
            return Long.valueOf(readLine(file, 1));
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean canRead(File file) {
        return file != null && file.canRead();
    }

    public static boolean canWrite(File folder) {
        return folder != null && folder.isDirectory() && folder.canWrite();
    }
}
