/*
 * Turns millisecond positions into short clock text.
 */
package com.mivorio.dev841869.app994360;

import java.util.Locale;

/**
 * Formats playback times for the music controls.
 */
public class TimeFormatter {

    /**
     * Milliseconds as "m:ss" (e.g. 65000 gives "1:05"); negative times count as 0.
     */
    public static String format(int millis) {
        // Minutes are not wrapped into hours, so 3725000 gives "62:05"; a partial second is
        // dropped, so 999 gives "0:00".
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
