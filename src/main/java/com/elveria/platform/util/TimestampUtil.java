package com.elveria.platform.util;

import java.sql.Timestamp;

/**
 * A java.sql.Timestamp as a count of units since the epoch, rounded down (so instants before 1970
 * go to the earlier unit).
 */
public class TimestampUtil {

    public static long timestampToSec(Timestamp timestamp) {
        return Math.floorDiv(timestamp.getTime(), 1000L);
    }

    public static long timestampToMillis(Timestamp timestamp) {
        return timestamp.getTime();
    }

    public static long timestampToMicros(Timestamp timestamp) {
        return timestampToSec(timestamp) * 1_000_000L + timestamp.getNanos() / 1000;
    }

    public static long timestampToNano(Timestamp timestamp) {
        return timestampToSec(timestamp) * 1_000_000_000L + timestamp.getNanos();
    }
}
