/*
 * Turns a millisecond count into the clock text shown by the time labels, dropping the hour field
 * below one hour.
 */
package com.fenvania.bestpopularsongs_fenvania;

import java.util.Locale;

/**
 * Formats a track time for the time labels: "m:ss" under an hour, "h:mm:ss" from an hour on.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int ms) {
        // Integer division truncates. For example, 61_000 ms is 61 s, which gives "1:01", and
        // 3_725_000 ms is 3725 s = 1 h, (3725/60)%60 = 2 min and 5 s, which gives "1:02:05".
        // Anything under 1000 ms shows as "0:00".
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
