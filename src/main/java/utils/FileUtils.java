package utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Small text, map and price helpers shared by the app.
 */
public final class FileUtils {

    private FileUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Reads a whole text file; null when it can't be read. With keepLineEnds false, "\r" is
     * dropped so lines end in "\n" alone.
     */
    public static StringBuilder readText(File file, boolean keepLineEnds) {
        if (file == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        // The file is always decoded as UTF-8, whatever the platform default.
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            char[] buffer = new char[8192];
            int count;
            // read blocks until it has at least one character, so the loop ends only at -1, end of
            // file.
            while ((count = reader.read(buffer)) > 0) {
                result.append(buffer, 0, count);
            }
        } catch (Exception e) {
            // Content already read is dropped, so the caller gets either the whole text or null.
            return null;
        }
        // Every "\r" goes, lone ones too: "a\r\nb" becomes "a\nb" and "a\rb" becomes "ab".
        return keepLineEnds ? result : new StringBuilder(result.toString().replace("\r", ""));
    }

    /** A one-entry map; a null key gives an empty map. */
    public static Map<String, String> createMap(String key, String value) {
        Map<String, String> map = new HashMap<>();
        if (key != null) {
            map.put(key, value);
        }
        return map;
    }

    public static MapBuilder mapBuilder() {
        return new MapBuilder();
    }

    /** Formats with the pattern, or as yyyy-MM-dd when the pattern is null. */
    public static String formatDate(Date date, String pattern) {
        // A new formatter is created per call because SimpleDateFormat isn't thread-safe.
        return new SimpleDateFormat(pattern != null ? pattern : "yyyy-MM-dd", Locale.US).format(date);
    }

    /** A price is valid when it holds a digit and no replacement character. */
    public static boolean isValidPrice(String price) {
        // matches() tests the whole string and "." stops at line breaks. "$4.99" passes and "Free"
        // fails.
        return price != null && price.matches(".*\\d.*") && price.indexOf('\uFFFD') < 0;
    }

    /** Trims the price and folds runs of whitespace into one space. */
    public static String normalizePrice(String price) {
        // " 4,99   USD " becomes "4,99 USD".
        return price == null ? "" : price.trim().replaceAll("\\s+", " ");
    }

    public static final class MapBuilder {
        private final HashMap<String, String> map = new HashMap<>();

        public MapBuilder put(String key, String value) {
            // A later put with the same key replaces the earlier value.
            map.put(key, value);
            return this;
        }

        public HashMap<String, String> build() {
            // This is the builder's own map, not a copy, so later puts also change a map already
            // returned.
            return map;
        }
    }
}
