package com.elveria.platform.util;

import java.sql.Date;
import java.time.LocalDate;

/**
 * Dates as epoch days, within 0001-01-01 to 9999-12-31.
 */
public class DateUtil {
    private static final long MIN_EPOCH_DAY = LocalDate.of(1, 1, 1).toEpochDay();
    private static final long MAX_EPOCH_DAY = LocalDate.of(9999, 12, 31).toEpochDay();

    public static void checkDateWithinRange(int epochDays) {
        if (epochDays < MIN_EPOCH_DAY || epochDays > MAX_EPOCH_DAY) {
            throw new IllegalArgumentException(String.format(
                    "date %s (epoch days) is out of range [0001-01-01, 9999-12-31]", epochDays));
        }
    }

    /**
     * The calendar day the date shows in the JVM's time zone.
     */
    public static int sqlDateToEpochDays(Date date) {
        int epochDays = (int) date.toLocalDate().toEpochDay();
        checkDateWithinRange(epochDays);
        return epochDays;
    }
}
