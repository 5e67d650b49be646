/*
 * Produces request id strings from a single, lazily created generator. Each id is a fixed-zone
 * timestamp to the millisecond, followed in base 36 by a 48-bit worker id shifted above a 12-bit
 * per-millisecond sequence. The worker id comes from the machine's MAC address when that address
 * passes the check, or from a random number otherwise. nextId is synchronized, so concurrent
 * callers share one sequence and one last-timestamp state.
 */
package com.elveria.client.jdbc.core;

import java.text.SimpleDateFormat;
import java.util.Random;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CZRequestIdGenerator {
    private static final Logger logger = LoggerFactory.getLogger(CZRequestIdGenerator.class);
    private static volatile CZRequestIdGenerator generator;

    /**
     * Double-checked locking on a volatile field builds the instance once. A 12-hex-digit address
     * other than all zeros or all f's is read as a 48-bit number.
     */
    public static CZRequestIdGenerator getInstance() {
        if (generator == null) {
            synchronized (CZRequestIdGenerator.class) {
                if (generator == null) {
                    long wId = 0;
                    String uniqueAddress = CZJDBCCommonUtil.getMacAddress();
                    logger.info("mac address: {}", uniqueAddress);
                    if (uniqueAddress.length() == 12 && !uniqueAddress.equals("000000000000") && !uniqueAddress.equals("ffffffffffff")) {
                        wId = Long.valueOf(uniqueAddress, 16);
                    } else {
                        Random r = new Random();
                        long l = r.nextLong();
                        if (l < 0) {
                            l = 0- l;
                        }
                        wId = l;
                        logger.info("random long: {}", wId);
                    }
                    generator = new CZRequestIdGenerator(wId);
                }
            }
        }
        return generator;
    }

    private final long sequenceBits = 12L;
    private final long workerIdShift = sequenceBits;
    private final long workerIdBits = 48L;

    /**
     * sequenceMask is 4095 (the low 12 bits), sequenceBeginMask is 2047 (the low 11 bits) and
     * workerIdMask covers the low 48 bits.
     */
    private final long sequenceMask = -1L ^ (-1L << sequenceBits);
    private final long sequenceBeginMask = -1L ^ (-1L << (sequenceBits - 1));
    private final long workerIdMask = -1L ^ (-1L << workerIdBits);

    private long sequence = 0L;
    private long lastTimestamp = -1L;

    private long workerId;

    private TimeZone timeZone = TimeZone.getTimeZone("Asia/Shanghai");

    private CZRequestIdGenerator(long wId) {
        workerId = wId & workerIdMask;
    }

    private synchronized String nextId() {
        long timestamp = timeGen();

        // If the clock steps back, the call fails rather than risk repeating an id.
        if (timestamp < lastTimestamp) {
            throw new RuntimeException(String.format(
                    "Clock moved backwards.  Refusing to generate id for %d milliseconds",
                    lastTimestamp - timestamp));
        }

        if (lastTimestamp == timestamp) {
            // Within one millisecond the sequence counts up, and a wrap from 4095 to 0 waits for
            // the next millisecond.
            sequence = (sequence + 1) & sequenceMask;
            if (sequence == 0) {
                timestamp = tilNextMillis(lastTimestamp);
            }
        } else {
            Random r = new Random();
            long l = r.nextLong();
            if (l < 0) {
                l = 0- l;
            }
            // A new millisecond starts the sequence at a random value from 0 to 2047, which leaves
            // at least 2048 ids before a wrap.
            sequence = l & sequenceBeginMask;
        }
        lastTimestamp = timestamp;

        // The 48 + 12 bits fit below the sign bit, so lon is never negative and its base-36 form
        // has no minus sign.
        long lon = workerId << workerIdShift | sequence;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        sdf.setTimeZone(timeZone);
        return String.format("%s%s",
                sdf.format(timestamp),Long.toString(lon, 36));
    }

    public String generate() {
        return this.nextId();
    }

    // 阻塞到下一个毫秒，直到获得新的时间戳
    long tilNextMillis(long lastTimestamp) {
        long timestamp = timeGen();
        while (timestamp <= lastTimestamp) {
            timestamp = timeGen();
        }
        return timestamp;
    }

    // 返回以毫秒为单位的当前时间
    long timeGen() {
        return System.currentTimeMillis();
    }
}
