package com.elveria.platform.catalyst.data;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Getters over values kept as objects, in the forms ArrowRow converts user values to: boxed
 * primitives, BigDecimal, String or UTF-8 byte[] for strings, byte[], Integer epoch days,
 * Timestamp, Long milliseconds, Integer months, Object[] for arrays and structs, java.util.Map for
 * maps. Values are not converted here: a value in another form (an array or map element stored
 * unchecked when "arrow.row.format.check" is off) fails with ClassCastException.
 */
abstract class GenericGetters implements DataGetters {
    final Object[] values;

    GenericGetters(Object[] values) {
        this.values = values;
    }

    @Override
    public boolean isNullAt(int pos) {
        return values[pos] == null;
    }

    @Override
    public boolean getBoolean(int pos) {
        return (Boolean) values[pos];
    }

    @Override
    public byte getByte(int pos) {
        return (Byte) values[pos];
    }

    @Override
    public short getShort(int pos) {
        return (Short) values[pos];
    }

    @Override
    public int getInt(int pos) {
        return (Integer) values[pos];
    }

    @Override
    public long getLong(int pos) {
        return (Long) values[pos];
    }

    @Override
    public float getFloat(int pos) {
        return (Float) values[pos];
    }

    @Override
    public double getDouble(int pos) {
        return (Double) values[pos];
    }

    @Override
    public String getString(int pos) {
        Object value = values[pos];
        return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : (String) value;
    }

    @Override
    public byte[] getStringBytes(int pos) {
        Object value = values[pos];
        return value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8) : (byte[]) value;
    }

    @Override
    public int getDate(int pos) {
        return (Integer) values[pos];
    }

    @Override
    public BigDecimal getDecimal(int pos, int precision, int scale) {
        return ((BigDecimal) values[pos]).setScale(scale);
    }

    @Override
    public Timestamp getTimestamp(int pos) {
        return (Timestamp) values[pos];
    }

    @Override
    public long getIntervalDayTime(int pos) {
        return (Long) values[pos];
    }

    @Override
    public int getIntervalYearMonth(int pos) {
        return (Integer) values[pos];
    }

    @Override
    public byte[] getBinary(int pos) {
        return (byte[]) values[pos];
    }

    @Override
    public InternalArray getArray(int pos) {
        return new GenericArray((Object[]) values[pos]);
    }

    @Override
    public InternalMap getMap(int pos) {
        return new GenericMap((Map<?, ?>) values[pos]);
    }

    @Override
    public InternalRow getRow(int pos, int numFields) {
        return new GenericRow((Object[]) values[pos]);
    }
}
