package com.fenrora.b;

/**
 * A util for getting time
 */

public class TimeUtils {
    public static int seconds;

    public static int currentSeconds() {
        // Whole seconds since the epoch, truncated; the int cast wraps once the count passes
        // Integer.MAX_VALUE.
        return (int)(System.currentTimeMillis() / 1000);
    }
}
