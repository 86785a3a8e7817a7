/*
 * Seconds are rounded down and minutes are not capped at 59, so 3723000 ms gives "62:03".
 * Locale.US keeps the digits ASCII.
 */
package com.NorriRix.healty.chudev;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds, e.g. 83500 gives "1:23". Negative times
 * give "0:00".
 */
public class TimeFormat {
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
