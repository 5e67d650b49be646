/*
 * Builds one row's encoded image for a Schema: a fixed-width byte array, one optional buffer per
 * variable-length column, and two bit sets marking which columns were set and which were set to
 * null. addObject resolves the column's index, offset and type from the Schema, checks the Java
 * type through as, writes into that column's slot, then records the buffer and both bits. The
 * getters hand out the live fields, so what a caller changes through them changes the row. reset
 * clears the bit sets and buffers but leaves the bytes of rowAlloc as they were.
 */
package com.elveria.platform.operator;

import com.elveria.platform.common.Schema;
import com.elveria.platform.util.DateUtil;

import cz.shade.org.apache.kudu.KuduCommon;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

/**
 * One V1 row over a {@link Schema}, later encoded by OperationsEncoder. Fixed-width values sit little-endian in the
 * row image (getRowAlloc) at the schema's column offsets; string, varchar and binary values are kept as one buffer
 * per column in getVarLengthData (null for other or unset columns). The columns set, and those set to null, are
 * kept in two bit sets.
 *
 * Java values taken by addObject: BOOL Boolean, INT8 Byte, INT16 Short, INT32 Integer, INT64 Long, FLOAT Float,
 * DOUBLE Double, UNIXTIME_MICROS Long (microseconds) or java.sql.Timestamp, DATE Integer (epoch days) or
 * java.sql.Date, DECIMAL BigDecimal (rescaled to the column scale, within its precision), STRING and VARCHAR String
 * (VARCHAR cut to its length), BINARY byte[]; null for nullable columns.
 */
public class PartialRow {
    private final Schema schema;
    /**
     * Sized by getRowSize; column i owns getTypeSize(type) bytes starting at getColumnOffset(i).
     */
    private final byte[] rowAlloc;
    private final List<ByteBuffer> varLengthData;
    private final BitSet columnsBitSet;
    private final BitSet nullsBitSet;

    public PartialRow(Schema schema) {
        this.schema = schema;
        this.rowAlloc = new byte[schema.getRowSize()];
        // Pre-filled with one null per column so that set(index, ...) in addObject works for any
        // column index; an empty ArrayList would throw IndexOutOfBoundsException.
        this.varLengthData = new ArrayList<>(Collections.nCopies(schema.getColumnCount(), null));
        this.columnsBitSet = new BitSet(schema.getColumnCount());
        this.nullsBitSet = new BitSet(schema.getColumnCount());
    }

    public void addObject(String columnName, Object value) {
        int index = schema.getColumnIndex(columnName);
        KuduCommon.ColumnSchemaPB column = schema.getColumnByIndex(index);
        // The slot is a window over only this column's bytes, so a write longer than the type size
        // fails with BufferOverflowException; an INT32 value 1 is stored as 01 00 00 00.
        ByteBuffer slot = ByteBuffer.wrap(rowAlloc, schema.getColumnOffset(index), Schema.getTypeSize(column.getType()))
                .order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer varData = null;
        // For a null value the slot is not written, so bytes from an earlier value stay in
        // rowAlloc; only the null bit marks the column.
        if (value == null) {
            if (!column.getIsNullable()) {
                throw new IllegalArgumentException("Column " + columnName + " is not nullable.");
            }
        } else {
            switch (column.getType()) {
                case BOOL: slot.put((byte) (as(column, value, Boolean.class) ? 1 : 0)); break;
                case INT8: slot.put(as(column, value, Byte.class)); break;
                case INT16: slot.putShort(as(column, value, Short.class)); break;
                case INT32: slot.putInt(as(column, value, Integer.class)); break;
                case INT64: slot.putLong(as(column, value, Long.class)); break;
                case FLOAT: slot.putFloat(as(column, value, Float.class)); break;
                case DOUBLE: slot.putDouble(as(column, value, Double.class)); break;
                case UNIXTIME_MICROS:
                    // Whole seconds come from floorDiv, so times before 1970 round down, and
                    // getNanos adds the fraction: getTime -500 with nanos 500000000 gives -1 *
                    // 1000000 + 500000 = -500000 microseconds.
                    slot.putLong(value instanceof Timestamp ? Math.floorDiv(((Timestamp) value).getTime(), 1000L) * 1_000_000L
                            + ((Timestamp) value).getNanos() / 1000 : as(column, value, Long.class));
                    break;
                case DATE:
                    int days = value instanceof Date ? DateUtil.sqlDateToEpochDays((Date) value) : as(column, value, Integer.class);
                    // Runs before putInt, so the slot is written only after the check returns.
                    DateUtil.checkDateWithinRange(days);
                    slot.putInt(days);
                    break;
                case DECIMAL32:
                case DECIMAL64:
                case DECIMAL128:
                    KuduCommon.ColumnTypeAttributesPB attributes = column.getTypeAttributes();
                    // setScale without a rounding mode throws ArithmeticException when digits
                    // would be lost: at scale 2, 1.5 becomes 1.50 (unscaled 150), but 1.234 is
                    // rejected.
                    BigDecimal decimal = as(column, value, BigDecimal.class).setScale(attributes.getScale());
                    // Precision is counted after rescaling: for decimal(5,2), 1234.5 becomes
                    // 1234.50 with precision 6 and is rejected.
                    if (decimal.precision() > attributes.getPrecision()) {
                        throw new IllegalArgumentException("Column " + columnName + " value " + value + " does not fit decimal("
                                + attributes.getPrecision() + "," + attributes.getScale() + ").");
                    }
                    BigInteger unscaled = decimal.unscaledValue();
                    if (column.getType() == KuduCommon.DataType.DECIMAL32) {
                        slot.putInt(unscaled.intValue());
                    } else if (column.getType() == KuduCommon.DataType.DECIMAL64) {
                        slot.putLong(unscaled.longValue());
                    } else {
                        // Written as two little-endian longs, low half first; shiftRight is
                        // arithmetic, so -1 gives -1 in both halves.
                        slot.putLong(unscaled.longValue()).putLong(unscaled.shiftRight(64).longValue());
                    }
                    break;
                case STRING:
                case VARCHAR:
                    String text = as(column, value, String.class);
                    // The limit is compared with String.length(), which counts UTF-16 chars before
                    // UTF-8 encoding: with length 3, "abcde" keeps "abc".
                    if (column.getType() == KuduCommon.DataType.VARCHAR && text.length() > column.getTypeAttributes().getLength()) {
                        text = text.substring(0, column.getTypeAttributes().getLength());
                    }
                    varData = ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
                    break;
                // ByteBuffer.wrap does not copy, so later changes to the caller's array show up in
                // the row.
                case BINARY: varData = ByteBuffer.wrap(as(column, value, byte[].class)); break;
                default: throw new IllegalArgumentException("Column " + columnName + " has unsupported type " + column.getType());
            }
        }
        // Overwrites any buffer left from an earlier value of this column; it is null for
        // fixed-width types and for null values.
        varLengthData.set(index, varData);
        columnsBitSet.set(index);
        // Passing the flag clears the null bit when a non-null value replaces an earlier null.
        nullsBitSet.set(index, value == null);
    }

    /**
     * Matches the exact boxed class with no widening, so an Integer given to an INT64 column is
     * rejected; value is never null here because only the non-null branch calls it.
     */
    private static <T> T as(KuduCommon.ColumnSchemaPB column, Object value, Class<T> clazz) {
        if (!clazz.isInstance(value)) {
            throw new IllegalArgumentException("Column " + column.getName() + " of type " + column.getType()
                    + " does not take a " + value.getClass().getName() + ".");
        }
        return clazz.cast(value);
    }

    public Schema getSchema() {
        return schema;
    }

    public byte[] getRowAlloc() {
        return rowAlloc;
    }

    public List<ByteBuffer> getVarLengthData() {
        return varLengthData;
    }

    public BitSet getColumnsBitSet() {
        return columnsBitSet;
    }

    public BitSet getNullsBitSet() {
        return nullsBitSet;
    }

    /**
     * Every column reads as unset afterwards; stale bytes in rowAlloc are overwritten only when a
     * column is set again.
     */
    public void reset() {
        columnsBitSet.clear();
        nullsBitSet.clear();
        Collections.fill(varLengthData, null);
    }
}
