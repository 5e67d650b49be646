/*
 * Converts one cell of an Arrow vector into a Java value, choosing a path from the field's type
 * id. Struct, map and list cells are walked recursively and become CZJson* collections. Timestamp,
 * interval and day-date cells get driver-specific types, and every other type falls back to the
 * vector's getObject. Each path checks the row's validity first and returns null for an unset
 * slot.
 */
package com.elveria.client.jdbc.arrow.accessor;

import com.elveria.client.jdbc.arrow.CZJsonText;
import com.elveria.client.jdbc.arrow.util.CZJsonStringArrayList;
import com.elveria.client.jdbc.arrow.util.CZJsonStringHashMap;
import com.elveria.client.jdbc.arrow.util.CZTimestamp;

import cz.shade.org.apache.arrow.driver.jdbc.utils.DateTimeUtils;
import cz.shade.org.apache.arrow.vector.DateDayVector;
import cz.shade.org.apache.arrow.vector.FieldVector;
import cz.shade.org.apache.arrow.vector.IntervalMonthDayNanoVector;
import cz.shade.org.apache.arrow.vector.IntervalYearVector;
import cz.shade.org.apache.arrow.vector.TimeStampVector;
import cz.shade.org.apache.arrow.vector.ValueVector;
import cz.shade.org.apache.arrow.vector.complex.ListVector;
import cz.shade.org.apache.arrow.vector.complex.MapVector;
import cz.shade.org.apache.arrow.vector.complex.StructVector;
import cz.shade.org.apache.arrow.vector.holders.NullableIntervalMonthDayNanoHolder;
import cz.shade.org.apache.arrow.vector.holders.NullableIntervalYearHolder;
import cz.shade.org.apache.arrow.vector.types.TimeUnit;
import cz.shade.org.apache.arrow.vector.types.Types;
import cz.shade.org.apache.arrow.vector.types.pojo.ArrowType;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

public class ArrowVectorVisitor {

  public static Object visit(ValueVector vector, int index) {
    ArrowType arrowType = vector.getField().getType();
    switch (arrowType.getTypeID()) {
      case Struct:
        return visitStruct((StructVector) vector, index);
      case Map:
        return visitMap((MapVector) vector, index);
      case List:
        return visitList((ListVector) vector, index);
      case Timestamp:
        return visitTimestamp((TimeStampVector) vector, index);
      case Interval:
        // Only year-month and month-day-nano intervals are handled; any other interval type
        // throws.
        if (vector.getMinorType() == Types.MinorType.INTERVALYEAR) {
          return visitIntervalYear((IntervalYearVector) vector, index);
        } else if (vector.getMinorType() == Types.MinorType.INTERVALMONTHDAYNANO) {
          return visitIntervalMonthDayNano((IntervalMonthDayNanoVector) vector, index);
        } else {
          throw new UnsupportedOperationException(
              "Unsupported interval type: " + vector.getMinorType());
        }
      case Date:
        return visitDate((DateDayVector) vector, index);
      default:
        return vector.getObject(index);
    }
  }

  /**
   * A child shorter than the row is left out, so its key is absent, while a null child value is
   * stored under its key.
   */
  private static Map<String, Object> visitStruct(StructVector vector, int index) {
    if (vector.isSet(index) == 0) {
      return null;
    } else {
      Map<String, Object> fields = new CZJsonStringHashMap<>();
      for (String child : vector.getChildFieldNames()) {
        ValueVector v = vector.getChild(child);
        if (v != null && index < v.getValueCount()) {
          fields.put(child, visit(v, index));
        }
      }
      return fields;
    }
  }

  /**
   * A map row is a run of key/value structs in the data vector, bounded by 4-byte offsets: with
   * offsets 0, 2, 5, row 1 uses entries 2 to 4. Children named "key" and "value" supply each pair.
   * A repeated key keeps the later value, and a null key throws.
   */
  private static Map<Object, ?> visitMap(MapVector vector, int index) {
    if (vector.isSet(index) == 0) {
      return null;
    } else {
      FieldVector child = vector.getDataVector();
      assert child instanceof StructVector;
      Map<Object, Object> result = new CZJsonStringHashMap<>();
      int offsetWidth = 4;
      int start = vector.getOffsetBuffer().getInt((long) index * offsetWidth);
      int end = vector.getOffsetBuffer().getInt((long) (index + 1) * offsetWidth);
      for (int i = start; i < end; i++) {
        Map<String, Object> childMap = visitStruct((StructVector) child, i);
        Object key = childMap.get("key");
        if (key == null) {
          throw new IllegalArgumentException("Map key cannot be null");
        }
        result.put(key, childMap.get("value"));
      }
      return result;
    }
  }

  /**
   * Same offset layout as maps. Offsets 0, 3, 3 give row 1 an empty list, since start equals end,
   * rather than null.
   */
  private static List<Object> visitList(ListVector vector, int index) {
    if (vector.isSet(index) == 0) {
      return null;
    } else {
      List<Object> vals = new CZJsonStringArrayList<>();
      int offsetWidth = 4;
      int start = vector.getOffsetBuffer().getInt(index * offsetWidth);
      int end = vector.getOffsetBuffer().getInt((index + 1) * offsetWidth);
      FieldVector childVector = vector.getDataVector();
      for (int i = start; i < end; i++) {
        vals.add(visit(childVector, i));
      }
      return vals;
    }
  }

  private static CZJsonText visitIntervalYear(IntervalYearVector vector, int index) {
    NullableIntervalYearHolder holder = new NullableIntervalYearHolder();
    vector.get(index, holder);
    if (holder.isSet == 0) {
      return null;
    } else {
      // The text comes from ArrowIntervalVectorAccessor's year-interval formatter.
      return new CZJsonText(ArrowIntervalVectorAccessor.convertIntervalYearHIVEStyle(holder));
    }
  }

  private static CZJsonText visitIntervalMonthDayNano(IntervalMonthDayNanoVector vector, int index) {

    NullableIntervalMonthDayNanoHolder holder = new NullableIntervalMonthDayNanoHolder();
    vector.get(index, holder);
    if (holder.isSet == 0) {
      return null;
    } else {
      return new CZJsonText(ArrowIntervalVectorAccessor.convertIntervalMonthDayHIVEStyle(holder));
    }
  }

  /**
   * Only microsecond timestamps are accepted, and any other unit throws; the zone flag follows the
   * same rule as the accessor.
   */
  private static Timestamp visitTimestamp(TimeStampVector vector, int index) {
    if (vector.isSet(index) == 0) {
      return null;
    }
    ArrowType.Timestamp arrowType =
        (ArrowType.Timestamp) vector.getField().getFieldType().getType();
    // we always use microsecond as precision for timestamp
    if (arrowType.getUnit() != TimeUnit.MICROSECOND) {
      throw new IllegalArgumentException("Unsupported timestamp type: " + arrowType);
    }
    boolean isTimestampNTZ = arrowType.getTimezone() == null || arrowType.getTimezone().isEmpty();
    // Whole milliseconds are floored, and the nanos keep the sub-millisecond digits: -1,500 µs
    // becomes -2 ms with 998,500,000 ns.
    long micros = vector.get(index);
    // floorDiv gives whole milliseconds: 1,234,567 µs becomes 1,234 ms.
    CZTimestamp timestamp = new CZTimestamp(Math.floorDiv(micros, 1000), isTimestampNTZ);
    // setNanos then replaces the fraction of the second: floorMod keeps 234,567 µs, stored as
    // 234,567,000 ns.
    timestamp.setNanos((int) Math.floorMod(micros, 1_000_000L) * 1000);
    return timestamp;
  }

  private static Date visitDate(DateDayVector vector, int index) {
    if (vector.isSet(index) == 0) {
      return null;
    } else {
      // The vector holds days since the epoch; day 1 becomes 86,400,000 ms, and no calendar is
      // passed to the offset step.
      long milliseconds = java.util.concurrent.TimeUnit.DAYS.toMillis(vector.get(index));
      long millisWithCalendar = DateTimeUtils.applyCalendarOffset(milliseconds, null);
      return new Date(DateTimeUtils.getTimestampValue(millisWithCalendar).getTime());
    }
  }
}
