/*
 * Turns a millisecond count into a clock string using whole seconds, dropping the remainder.
 */
package com.telririo.slowrockmalaysiamantap;

import java.util.Locale;

/**
 * Formats a position or duration in milliseconds for the time labels: "m:ss", or "h:mm:ss" from
 * one hour on.
 */
public final class TimeFormatter
{
    public static String format(int ms)
    {
        // A negative time (a stream's unknown duration) shows as 0:00.
        int seconds = Math.max(ms, 0) / 1000;
        // Example: 3725000 ms is 3725 s, which gives 1 h, 2 min and 5 s, shown as "1:02:05". 65000
        // ms gives "1:05".
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
