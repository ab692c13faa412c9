package com.evnotro.nickyjamnewsongs;

import java.util.Locale;

/**
 * Formats playback positions and durations, which are milliseconds.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * "m:ss", minutes not padded and not wrapped into hours: 0 gives "0:00", 65000 gives "1:05",
     * 3723000 gives "62:03". A negative time gives "0:00".
     */
    public static String format(int time) {
        int seconds = time > 0 ? time / 1000 : 0;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
