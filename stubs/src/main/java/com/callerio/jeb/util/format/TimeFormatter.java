// Stand-in for the engine's library: timestamps and durations as text.
package com.callerio.jeb.util.format;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class TimeFormatter {
    private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** A duration in milliseconds: "850ms", "12s", "3m 05s", "2h 00m 07s". */
    public static String formatTimestampDelta(long ms) {
        if(ms < 1000) {
            return ms + "ms";
        }
        long s = ms / 1000;
        long h = s / 3600;
        long m = (s / 60) % 60;
        s %= 60;
        if(h > 0) {
            return String.format("%dh %02dm %02ds", h, m, s);
        }
        if(m > 0) {
            return String.format("%dm %02ds", m, s);
        }
        return s + "s";
    }

    /** A timestamp (milliseconds since the epoch) as a date and time in the local time zone. */
    public static String formatTimestampLocal(long ts) {
        return LOCAL.format(Instant.ofEpochMilli(ts).atZone(ZoneId.systemDefault()));
    }
}
