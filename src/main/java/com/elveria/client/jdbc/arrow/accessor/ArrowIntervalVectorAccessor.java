package com.elveria.client.jdbc.arrow.accessor;

import cz.shade.org.apache.arrow.driver.jdbc.accessor.ArrowFlightJdbcAccessor;
import cz.shade.org.apache.arrow.driver.jdbc.accessor.ArrowFlightJdbcAccessorFactory;
import cz.shade.org.apache.arrow.vector.ValueVector;
import cz.shade.org.apache.arrow.vector.holders.NullableIntervalMonthDayNanoHolder;
import cz.shade.org.apache.arrow.vector.holders.NullableIntervalYearHolder;

import java.util.function.IntSupplier;

/**
 * Accessor for interval columns, and for list, map and struct columns, whose values ArrowVectorVisitor
 * builds: intervals as their HIVE-style text, nested values as the CZJson* collections. getString
 * gives their toString.
 */
public class ArrowIntervalVectorAccessor extends ArrowFlightJdbcAccessor {
  private static final long NANOS_PER_SECOND = 1_000_000_000L;
  private static final long NANOS_PER_DAY = 86_400 * NANOS_PER_SECOND;

  private final ValueVector vector;

  public ArrowIntervalVectorAccessor(
      ValueVector vector,
      IntSupplier currentRowSupplier,
      ArrowFlightJdbcAccessorFactory.WasNullConsumer setCursorWasNull) {
    super(currentRowSupplier, setCursorWasNull);
    this.vector = vector;
  }

  @Override
  public Class<?> getObjectClass() {
    return Object.class;
  }

  @Override
  public Object getObject() {
    Object value = ArrowVectorVisitor.visit(vector, getCurrentRow());
    this.wasNull = value == null;
    this.wasNullConsumer.setWasNull(this.wasNull);
    return value;
  }

  /**
   * Year-month interval as "years-months", with one leading sign: 14 months gives "1-2", -14 gives
   * "-1-2".
   */
  static String convertIntervalYearHIVEStyle(NullableIntervalYearHolder holder) {
    int months = Math.abs(holder.value);
    return String.format("%s%d-%d", holder.value < 0 ? "-" : "", months / 12, months % 12);
  }

  /**
   * Day-time interval from the days and nanoseconds (the months part is not part of a day-time
   * interval) as "days hh:mm:ss.nnnnnnnnn" with one leading sign, e.g. "1 02:03:04.500000000".
   */
  static String convertIntervalMonthDayHIVEStyle(NullableIntervalMonthDayNanoHolder holder) {
    long total = holder.days * NANOS_PER_DAY + holder.nanoseconds;
    long nanos = Math.abs(total);
    long seconds = nanos / NANOS_PER_SECOND;
    return String.format("%s%d %02d:%02d:%02d.%09d", total < 0 ? "-" : "", nanos / NANOS_PER_DAY,
        seconds / 3600 % 24, seconds / 60 % 60, seconds % 60, nanos % NANOS_PER_SECOND);
  }
}
