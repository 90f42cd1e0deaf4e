/*
 * A stateless static formatter that turns milliseconds into a clock-style string.
 */
package com.rennonex.asodfiaweradfzsdfs;

import java.util.Locale;

/**
 * Formats the positions and durations of tracks for the screens' time labels.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats milliseconds as minutes and seconds, "m:ss", or from an hour on as "h:mm:ss": 0 gives
     * "0:00", 65,000 gives "1:05" and 3,725,000 gives "1:02:05".
     */
    public static String format(long milliseconds) {
        // Truncates, never rounds: 1,999 ms gives 1 s, so "0:01".
        long seconds = milliseconds / 1000;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        // Hours have no cap and no padding: 360,000,000 ms gives "100:00:00".
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
