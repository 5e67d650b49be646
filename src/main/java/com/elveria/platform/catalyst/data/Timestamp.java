/*
 * Holds a timestamp as epoch milliseconds plus the nanoseconds below one millisecond, and converts
 * to and from microseconds and java.sql.Timestamp.
 */
package com.elveria.platform.catalyst.data;

/**
 * A timestamp kept as epoch milliseconds plus the nanoseconds within that millisecond, so values
 * down to the nanosecond survive.
 */
public final class Timestamp {
    private final long millisecond;
    private final int nanoOfMillisecond;

    private Timestamp(long millisecond, int nanoOfMillisecond) {
        this.millisecond = millisecond;
        this.nanoOfMillisecond = nanoOfMillisecond;
    }

    public static Timestamp fromEpochMillis(long millisecond, int nanoOfMillisecond) {
        return new Timestamp(millisecond, nanoOfMillisecond);
    }

    public static Timestamp fromMicros(long micros) {
        // floorDiv and floorMod keep the nano part non-negative before the epoch: micros -1 gives
        // millisecond -1 and nanos 999000.
        return new Timestamp(Math.floorDiv(micros, 1000L), (int) Math.floorMod(micros, 1000L) * 1000);
    }

    public static Timestamp fromSQLTimestamp(java.sql.Timestamp timestamp) {
        // getTime already includes the whole milliseconds of the nanos, so only the remainder is
        // kept: nanos 123456789 gives 456789.
        return new Timestamp(timestamp.getTime(), timestamp.getNanos() % 1_000_000);
    }

    public long getMillisecond() {
        return millisecond;
    }

    public int getNanoOfMillisecond() {
        return nanoOfMillisecond;
    }

    public java.sql.Timestamp toSQLTimestamp() {
        java.sql.Timestamp timestamp = new java.sql.Timestamp(millisecond);
        // new java.sql.Timestamp(millis) sets nanos to the millisecond part, so adding
        // nanoOfMillisecond restores the full nanosecond value.
        timestamp.setNanos(timestamp.getNanos() + nanoOfMillisecond);
        return timestamp;
    }

    public long toMicros() {
        // The integer division drops nanoseconds below one microsecond.
        return millisecond * 1000L + nanoOfMillisecond / 1000;
    }
}
