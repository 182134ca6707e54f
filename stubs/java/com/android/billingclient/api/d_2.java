package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's result: a response code (0 OK, 1 user cancelled, 4 item unavailable,
 * 8 item not owned) and a debug message.
 */
public final class d_2 {

    private final int responseCode;
    private final String debugMessage;

    public d_2(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    /** The debug message. */
    public String a() {
        return debugMessage;
    }

    /** The response code. */
    public int b() {
        return responseCode;
    }
}
