/*
 * Subclass of java.sql.Timestamp whose string form depends on whether the value is a timestamp
 * without time zone (NTZ). NTZ values print in UTC. Other values print in a session time zone held
 * in one static Calendar that every instance shares, or in the JVM default zone when no session
 * zone is set. resetSessionTimezone must run before toString for a session zone to take effect.
 */
package com.elveria.client.jdbc.arrow.util;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

public class CZTimestamp extends Timestamp {

    /**
     * The fraction takes 0 to 9 digits and drops trailing zeros, so 500000000 nanos print as ".5"
     * and zero nanos print no decimal point or fraction.
     */
    private static final DateTimeFormatter FORMATTER = new DateTimeFormatterBuilder()
        .appendPattern("yyyy-MM-dd HH:mm:ss").appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).toFormatter();

    /**
     * Null means no session zone is set; toString reads this on every instance, so one reset
     * changes the output of all existing values.
     */
    private static Calendar sessionCalendar = null;

    private final boolean isTimestampNTZ;

    /**
     * Replaces the shared calendar using the "cz.sql.timezone" setting; a null map or an absent
     * key clears it. TimeZone.getTimeZone returns GMT for an ID it does not recognise.
     */
    public static void resetSessionTimezone(Map<String, String> settings) {
        String CZ_SQL_TIMEZONE = "cz.sql.timezone";
        if (settings == null || !settings.containsKey(CZ_SQL_TIMEZONE)) {
            sessionCalendar = null;
            return;
        }
        String timezone = settings.get(CZ_SQL_TIMEZONE);

        sessionCalendar = Calendar.getInstance(TimeZone.getTimeZone(timezone));

    }

    public CZTimestamp(long time, boolean isTimestampNTZ) {
        // java.sql.Timestamp(long time)的相同处理方式
        super(time);
        this.isTimestampNTZ = isTimestampNTZ;
    }

    /**
     * The deprecated getters and the field constructor both work in the JVM default zone, so
     * copying the fields keeps the source's wall-clock reading and its nanos.
     */
    public CZTimestamp(Timestamp time, boolean isTimestampNTZ) {
        // 获取Timestamp内部真实保存的年月日小时分秒纳秒
        this(time.getYear(), time.getMonth(), time.getDate(), time.getHours(),
            time.getMinutes(), time.getSeconds(), time.getNanos(), isTimestampNTZ);
    }

    public CZTimestamp(int year, int month, int date, int hour, int minute, int second, int nano,
                       boolean isTimestampNTZ) {
        super(year, month, date, hour, minute, second, nano);
        this.isTimestampNTZ = isTimestampNTZ;
    }

    /**
     * The field constructor counts years from 1900 and months from 0, hence the offsets: month 1
     * becomes 0 and month 12 becomes 11.
     */
    public static CZTimestamp valueOf(LocalDateTime dateTime, boolean isTimestampNTZ) {
        // 由LocalDateTime的各字段构造
        return new CZTimestamp(dateTime.getYear() - 1900, dateTime.getMonthValue() - 1, dateTime.getDayOfMonth(),
            dateTime.getHour(), dateTime.getMinute(), dateTime.getSecond(), dateTime.getNano(), isTimestampNTZ);
    }

    // NTZ按UTC格式化，否则按会话时区格式化
    @Override
    public String toString() {
        Calendar calendar;
        if (isTimestampNTZ) {
            calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        } else {
            // 未设置会话时区时使用JVM默认时区
            calendar = sessionCalendar != null ? sessionCalendar : Calendar.getInstance(TimeZone.getDefault());
        }
        // Only the calendar's zone is used: the instant is moved into that zone and printed with
        // FORMATTER.
        return toInstant().atZone(calendar.getTimeZone().toZoneId()).format(FORMATTER);
    }
}
