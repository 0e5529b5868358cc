package com.Valrotro.DJ.Aisyah.Super.Bass;

import java.util.Locale;

/**
 * Formats a play position or duration for the time labels.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as m:ss, or h:mm:ss from one hour on. */
    static String format(long millis) {
        // Truncates to whole seconds: 1999 ms gives 0:01, and 3725000 ms gives 1:02:05.
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
