package com.mivorio.dev614087.app1011986;

import java.util.Locale;

/** Formats a playback time in milliseconds as m:ss, or h:mm:ss from one hour on. */
public final class TimeFormat {
    public static String format(int millis) {
        // Part seconds are dropped. For example, 3,725,000 ms gives "1:02:05" and 59,999 ms gives
        // "0:59".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
