package com.elveria.platform.operator;

import com.elveria.platform.common.Schema;
import com.elveria.platform.util.DateUtil;
import com.elveria.platform.util.TimestampUtil;

import cz.shade.com.google.common.base.Preconditions;
import cz.shade.org.apache.kudu.KuduCommon;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

/**
 * One V1 row as Kudu lays it out: fixed-width values little-endian at their column's offset in
 * the row image, the bytes of strings and binaries aside, and which columns are set and null.
 */
public class PartialRow {
    private final Schema schema;
    private final byte[] rowAlloc;
    private final List<ByteBuffer> varLengthData;
    private final BitSet columnsBitSet;
    private final BitSet nullsBitSet;

    public PartialRow(Schema schema) {
        int columnCount = schema.getColumns().size();
        this.schema = schema;
        this.rowAlloc = new byte[schema.getRowSize()];
        this.varLengthData = new ArrayList<>(Collections.nCopies(columnCount, null));
        this.columnsBitSet = new BitSet(columnCount);
        this.nullsBitSet = new BitSet(columnCount);
    }

    /**
     * Numbers may be given as any Number; UNIXTIME_MICROS also takes a Timestamp, DATE a
     * java.sql.Date, decimals a BigDecimal (at the column's scale), BINARY byte[] or ByteBuffer.
     */
    public void addObject(String columnName, Object value) {
        int index = schema.getColumnIndex(columnName);
        KuduCommon.ColumnSchemaPB column = schema.getColumns().get(index);
        columnsBitSet.set(index);
        varLengthData.set(index, null);
        if (value == null) {
            Preconditions.checkArgument(column.getIsNullable(), "column %s is not nullable", columnName);
            nullsBitSet.set(index);
            return;
        }
        nullsBitSet.clear(index);
        ByteBuffer slot = ByteBuffer.wrap(rowAlloc, schema.getColumnOffset(index), rowAlloc.length - schema.getColumnOffset(index))
                .order(ByteOrder.LITTLE_ENDIAN);
        switch (column.getType()) {
            case BOOL:
                slot.put((byte) ((Boolean) value ? 1 : 0));
                break;
            case INT8:
                slot.put(((Number) value).byteValue());
                break;
            case INT16:
                slot.putShort(((Number) value).shortValue());
                break;
            case INT32:
                slot.putInt(((Number) value).intValue());
                break;
            case INT64:
                slot.putLong(((Number) value).longValue());
                break;
            case UNIXTIME_MICROS:
                slot.putLong(value instanceof Timestamp ? TimestampUtil.timestampToMicros((Timestamp) value) : ((Number) value).longValue());
                break;
            case DATE:
                slot.putInt(value instanceof Date ? DateUtil.sqlDateToEpochDays((Date) value) : ((Number) value).intValue());
                break;
            case FLOAT:
                slot.putFloat(((Number) value).floatValue());
                break;
            case DOUBLE:
                slot.putDouble(((Number) value).doubleValue());
                break;
            case DECIMAL32:
            case DECIMAL64:
            case DECIMAL128:
                BigInteger unscaled = ((BigDecimal) value).setScale(column.getTypeAttributes().getScale()).unscaledValue();
                if (column.getType() == KuduCommon.DataType.DECIMAL32) {
                    slot.putInt(unscaled.intValueExact());
                } else if (column.getType() == KuduCommon.DataType.DECIMAL64) {
                    slot.putLong(unscaled.longValueExact());
                } else {
                    slot.putLong(unscaled.longValue()).putLong(unscaled.shiftRight(64).longValue());
                }
                break;
            case STRING:
            case VARCHAR:
                varLengthData.set(index, ByteBuffer.wrap(value.toString().getBytes(StandardCharsets.UTF_8)));
                break;
            case BINARY:
                varLengthData.set(index, value instanceof ByteBuffer ? ((ByteBuffer) value).duplicate() : ByteBuffer.wrap((byte[]) value));
                break;
            default:
                throw new IllegalArgumentException(String.format("column %s has unsupported type %s", columnName, column.getType()));
        }
    }

    public byte[] getRowAlloc() {
        return rowAlloc;
    }

    /**
     * One entry per column, null for fixed-width and unset columns.
     */
    public List<ByteBuffer> getVarLengthData() {
        return varLengthData;
    }

    public void reset() {
        Arrays.fill(rowAlloc, (byte) 0);
        Collections.fill(varLengthData, null);
        columnsBitSet.clear();
        nullsBitSet.clear();
    }
}
