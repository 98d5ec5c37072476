package com.torvalin.laguilir7offline;

public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Formats a duration in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
     * A negative duration gives "0:00".
     */
    public static String format(long ms) {
        // Sub-second remainders are dropped, so 59999 ms gives "0:59".
        long totalSeconds = ms < 0 ? 0 : ms / 1000;
        long hours = totalSeconds / 3600;
        // Minutes are padded only when hours are shown: 3725000 ms gives "1:02:05".
        long minutes = (totalSeconds / 60) % 60;
        long seconds = totalSeconds % 60;

        StringBuilder sb = new StringBuilder();
        if (hours > 0) {
            sb.append(hours).append(':');
            if (minutes < 10) {
                sb.append('0');
            }
        }
        sb.append(minutes).append(':');
        if (seconds < 10) {
            sb.append('0');
        }
        sb.append(seconds);
        return sb.toString();
    }
}
