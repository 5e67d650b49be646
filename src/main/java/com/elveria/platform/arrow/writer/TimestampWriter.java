/*
 * Writes timestamps from a row into a TimeStampVector at position count, in the unit the vector
 * declares. The constructor maps the vector's minor type, with or without time zone, to one of
 * four time units. setValue then either stores the row's microseconds directly or converts through
 * java.sql.Timestamp into that unit.
 */
package com.elveria.platform.arrow.writer;

import com.elveria.platform.catalyst.data.DataGetters;
import com.elveria.platform.util.TimestampUtil;

import cz.shade.org.apache.arrow.vector.TimeStampVector;
import cz.shade.org.apache.arrow.vector.types.TimeUnit;
import cz.shade.org.apache.arrow.vector.types.Types;

import java.sql.Timestamp;

public class TimestampWriter extends ArrowFieldWriter {
    private TimeStampVector timeStampVector;
    private static final long EMPTY_LONG = 0L;
    private TimeUnit timeUnit;
    private String timeZoneId;
    public TimestampWriter(TimeStampVector timeStampVector, String timeZoneId) {
        super(timeStampVector);
        this.timeStampVector = timeStampVector;
        this.timeZoneId = timeZoneId;
        // The plain and TZ variants of each precision give the same unit; the time zone only
        // changes which path setValue takes. Any other minor type fails here, so a writer never
        // exists without a unit.
        Types.MinorType minorType = timeStampVector.getMinorType();
        switch (minorType) {
            case TIMESTAMPSEC:
            case TIMESTAMPSECTZ:
                timeUnit = TimeUnit.SECOND;
                break;
            case TIMESTAMPMILLI:
            case TIMESTAMPMILLITZ:
                timeUnit = TimeUnit.MILLISECOND;
                break;
            case TIMESTAMPMICRO:
            case TIMESTAMPMICROTZ:
                timeUnit = TimeUnit.MICROSECOND;
                break;
            case TIMESTAMPNANO:
            case TIMESTAMPNANOTZ:
                timeUnit = TimeUnit.NANOSECOND;
                break;
            default:
                throw new UnsupportedOperationException("not supported timestamp type with timeUnit: " + minorType);
        }
    }
    @Override
    public void setNull() {
        timeStampVector.setNull(count);
    }
    @Override
    void setDefaultValue() {
        timeStampVector.setSafe(count, EMPTY_LONG);
    }
    @Override
    void setValue(DataGetters row, int ordinal) {
        Long time = null;
        // With a time zone id, or a vector of another unit than microseconds, the value is
        // converted through java.sql.Timestamp into timeUnit. Otherwise the row's microsecond
        // value is stored as it is.
        if (timeZoneId != null || timeUnit != TimeUnit.MICROSECOND) {
            // For example, a MILLISECOND vector receives timestampToMillis of the converted value.
            // A MICROSECOND vector with a time zone id also goes through this conversion rather
            // than the direct toMicros path.
            Timestamp timestamp = row.getTimestamp(ordinal).toSQLTimestamp();
            switch (timeUnit) {
                case SECOND:
                    time = TimestampUtil.timestampToSec(timestamp);
                    break;
                case MILLISECOND:
                    time = TimestampUtil.timestampToMillis(timestamp);
                    break;
                case MICROSECOND:
                    time = TimestampUtil.timestampToMicros(timestamp);
                    break;
                case NANOSECOND:
                    time = TimestampUtil.timestampToNano(timestamp);
                    break;
                default:
                    throw new UnsupportedOperationException("not supported timeUnit with: " + timeUnit);
            }
        } else {
            time =row.getTimestamp(ordinal).toMicros();
        }

        // setSafe grows the vector if count is past its capacity; the default value is 0 in
        // whatever unit the vector holds.
        timeStampVector.setSafe(count, time);

    }
}
