/*
 * Serves JDBC reads of an Arrow timestamp column. For the current row, the getter fills a holder
 * with the raw long, a converter chosen from the vector's time unit turns it into a
 * java.sql.Timestamp, and Date, Time and Timestamp reads all derive from that value. Each read
 * reports the row's null state to the cursor through the wasNull consumer. getObject wraps the
 * result in CZTimestamp, flagged by whether the field carries a time zone.
 */
package com.elveria.client.jdbc.arrow.accessor;

import com.elveria.client.jdbc.arrow.util.CZTimestamp;
import com.elveria.client.jdbc.core.CZConnectContext;

import cz.shade.org.apache.arrow.driver.jdbc.accessor.ArrowFlightJdbcAccessor;
import cz.shade.org.apache.arrow.driver.jdbc.accessor.ArrowFlightJdbcAccessorFactory;
import cz.shade.org.apache.arrow.vector.TimeStampVector;
import cz.shade.org.apache.arrow.vector.types.pojo.ArrowType;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.function.IntSupplier;

public class ArrowTimeStampVectorAccessor extends ArrowFlightJdbcAccessor {
  private final ArrowTimeStampVectorGetter.Getter getter;
  private final LongToTimestamp longToTimestamp;
  private final ArrowTimeStampVectorGetter.Holder holder = new ArrowTimeStampVectorGetter.Holder();
  private final boolean isTimestampNTZ;

  public ArrowTimeStampVectorAccessor(
      TimeStampVector vector,
      IntSupplier currentRowSupplier,
      ArrowFlightJdbcAccessorFactory.WasNullConsumer setCursorWasNull) {
    super(currentRowSupplier, setCursorWasNull);
    this.getter = ArrowTimeStampVectorGetter.createGetter(vector);
    this.longToTimestamp = getLongToTimestampForVector(vector);
    ArrowType.Timestamp arrowType =
        (ArrowType.Timestamp) vector.getField().getFieldType().getType();
    // A null or empty zone string marks the column as having no time zone.
    this.isTimestampNTZ = arrowType.getTimezone() == null || arrowType.getTimezone().isEmpty();
  }

  public static Instant getInstantFromEpochMilli(final long epochMillis) {
    return Instant.ofEpochMilli(epochMillis);
  }

  /**
   * toSeconds truncates toward zero. 1,500,002 µs gives 1 s and 500,002 µs, that is 500,002,000
   * ns; -1,500,000 µs gives -1 s and -500,000,000 ns, which ofEpochSecond normalises to -1.5 s.
   */
  public static Instant getInstantFromEpochMicro(final long epochMicros) {
    long seconds = TimeUnit.MICROSECONDS.toSeconds(epochMicros);
    long addl_micros = epochMicros - seconds * 1_000 * 1_000;
    return Instant.ofEpochSecond(seconds, addl_micros * 1_000);
  }

  /**
   * Same split as the micro case: 2,000,000,001 ns gives 2 s plus 1 ns.
   */
  public static Instant getInstantFromEpochNano(final long epochNanos) {
    long seconds = TimeUnit.NANOSECONDS.toSeconds(epochNanos);
    long addl_nanos = epochNanos - seconds * 1_000 * 1_000 * 1_000;
    return Instant.ofEpochSecond(seconds, addl_nanos);
  }

  public static Instant getInstantFromEpochSecond(final long epochSecs) {
    return Instant.ofEpochSecond(epochSecs);
  }

  interface LongToTimestamp {
    Timestamp fromLong(long value);
  }

  /**
   * Chosen once at construction; a unit outside these four throws.
   */
  protected static LongToTimestamp getLongToTimestampForVector(
      TimeStampVector vector) {
    ArrowType.Timestamp arrowType =
        (ArrowType.Timestamp) vector.getField().getFieldType().getType();
    switch (arrowType.getUnit()) {
      case NANOSECOND:
        return nanoseconds -> Timestamp.from(getInstantFromEpochNano(nanoseconds));
      case MICROSECOND:
        return microseconds -> Timestamp.from(getInstantFromEpochMicro(microseconds));
      case MILLISECOND:
        return milliseconds -> Timestamp.from(getInstantFromEpochMilli(milliseconds));
      case SECOND:
        return seconds -> Timestamp.from(getInstantFromEpochSecond(seconds));
      default:
        throw new UnsupportedOperationException("Invalid Arrow time unit");
    }
  }

  @Override
  public Class<?> getObjectClass() {
    return Timestamp.class;
  }

  @Override
  public Object getObject() {
    // A null calendar skips the offset shift in getTimestampImpl.
    Timestamp timestamp = getTimestamp(null);
    if (timestamp == null) {
      return null;
    }
    return new CZTimestamp(timestamp, this.isTimestampNTZ);
  }

  private Timestamp getTimestampImpl(Calendar calendar) {
    // The holder is shared and overwritten on every read; isSet 0 means SQL NULL.
    this.getter.get(this.getCurrentRow(), this.holder);
    this.wasNull = this.holder.isSet == 0;
    this.wasNullConsumer.setWasNull(this.wasNull);
    if (this.wasNull) {
      return null;
    } else {
      Timestamp timestamp = this.longToTimestamp.fromLong(this.holder.value);
      // The shift applies only when the connection context flag is set and a calendar is given.
      if (CZConnectContext.getTableauMode() && calendar != null) {
        // The JVM's local offset (getTimezoneOffset is in minutes west, so it is negated) minus
        // the calendar's raw offset. With the JVM at UTC+8 and a UTC calendar, the result is 480 *
        // 60,000 - 0 = +28,800,000 ms; raw offsets ignore daylight saving.
        long offset = -timestamp.getTimezoneOffset() * 60 * 1000L - calendar.getTimeZone().getRawOffset();
        timestamp.setTime(timestamp.getTime() + offset);
      }
      return timestamp;
    }
  }

  @Override
  public Date getDate(Calendar calendar) {
    Timestamp value = getTimestampImpl(calendar);
    if (value == null) {
      return null;
    } else {
      // The full millisecond value is kept, including the time of day.
      return new Date(value.getTime());
    }
  }

  @Override
  public Time getTime(Calendar calendar) {
    Timestamp value = getTimestampImpl(calendar);
    if (value == null) {
      return null;
    } else {
      return new Time(value.getTime());
    }
  }

  @Override
  public Timestamp getTimestamp(Calendar calendar) {
    return getTimestampImpl(calendar);
  }
}
