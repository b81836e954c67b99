/*
 * Turns a millisecond position into clock text for the player, dropping any part of a second.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import java.util.Locale;

/**
 * Formats playback times.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** m:ss, or h:mm:ss from one hour; negative (unknown) times read 0:00. */
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        // 3,725,000 ms is 3725 s, which is 1 hour, 2 minutes and 5 seconds, giving 1:02:05; 59,999
        // ms gives 0:59.
        int hours = seconds / 3600, minutes = seconds / 60 % 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
