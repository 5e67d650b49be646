package com.elveria.platform.catalyst.data;

import java.math.BigDecimal;

/**
 * Typed access by position to the values of a row or an array. Each getter expects the internal
 * form of its column type: epoch days for DATE, milliseconds for INTERVAL_DAY_TIME, months for
 * INTERVAL_YEAR_MONTH, UTF-8 for strings.
 */
public interface DataGetters {
    boolean isNullAt(int pos);

    boolean getBoolean(int pos);

    byte getByte(int pos);

    short getShort(int pos);

    int getInt(int pos);

    long getLong(int pos);

    float getFloat(int pos);

    double getDouble(int pos);

    String getString(int pos);

    byte[] getStringBytes(int pos);

    int getDate(int pos);

    /**
     * Returns the value at the given scale.
     */
    BigDecimal getDecimal(int pos, int precision, int scale);

    Timestamp getTimestamp(int pos);

    long getIntervalDayTime(int pos);

    int getIntervalYearMonth(int pos);

    byte[] getBinary(int pos);

    InternalArray getArray(int pos);

    InternalMap getMap(int pos);

    InternalRow getRow(int pos, int numFields);
}
