/*
 * Turns millisecond and second counts into clock text, and byte counts into short localized sizes,
 * for a player's time labels and download progress. formatMillis drops the sub-second part and
 * hands the result to formatSeconds. formatSeconds clamps negative input to zero and picks the
 * shorter pattern below one hour. The size methods give the formatted sizes to a format string the
 * caller supplies.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Texts for playing times ("m:ss", or "h:mm:ss" from an hour on) and for download progress. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String formatMillis(int millis) {
        // Integer division truncates toward zero, so 2999 ms gives 2 s ("0:02") and -500 ms gives
        // 0 rather than -1.
        return formatSeconds(millis / 1000);
    }

    /** A negative time, the players' "unknown", reads as 0:00. */
    public static String formatSeconds(int seconds) {
        int total = Math.max(seconds, 0);
        int hours = total / 3600;
        // Minutes wrap at 60 because the hours are shown separately: 3725 s gives hours 1, minutes
        // 62 % 60 = 2 and secs 5, which reads 1:02:05.
        int minutes = (total / 60) % 60;
        int secs = total % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        // Below an hour the minutes are not padded: 185 s reads 3:05.
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** Fills format's %1$s and %2$s with the byte counts done and total as short sizes ("1.2 MB"). */
    public static String formatProgress(Context context, long done, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, done),
                Formatter.formatShortFileSize(context, total));
    }

    /** Fills format's %1$s with the byte count as a short size. */
    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /** A byte count in the units of a progress bar (KiB), so that sizes past 2 GB still fit an int. */
    public static int toProgressUnits(long bytes) {
        // Truncates, so 1023 bytes gives 0 units and 5 GiB (5,368,709,120 bytes) gives 5,242,880.
        return (int) (bytes / 1024);
    }
}
