package com.google.firebase;

import java.util.Date;

/**
 * Stand-in for the Firebase SDK's timestamp.
 */
public final class Timestamp {

    private final Date date;

    private Timestamp(Date date) {
        this.date = date;
    }

    /** Now. */
    public static Timestamp now() {
        return new Timestamp(new Date());
    }
}
