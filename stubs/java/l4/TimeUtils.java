package l4;

import java.util.Date;

/**
 * Stand-in for the Firebase SDK's timestamp.
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    /** Now. */
    public static Date n() {
        return new Date();
    }
}
