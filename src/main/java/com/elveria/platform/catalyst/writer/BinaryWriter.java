/*
 * Declares writes by position into a binary row or array, and a static write that dispatches a
 * value in its generic form on its DataType to one of them. Fixed-width types go into their slot.
 * Decimals, strings, binaries and timestamps append variable-length data, and nested values are
 * first converted to binary structures and then appended.
 */
package com.elveria.platform.catalyst.writer;

import com.elveria.platform.catalyst.data.BinaryArray;
import com.elveria.platform.catalyst.data.BinaryMap;
import com.elveria.platform.catalyst.data.BinaryRow;
import com.elveria.platform.catalyst.data.GenericArray;
import com.elveria.platform.catalyst.data.GenericMap;
import com.elveria.platform.catalyst.data.GenericRow;
import com.elveria.platform.catalyst.data.InternalArray;
import com.elveria.platform.catalyst.data.InternalMap;
import com.elveria.platform.catalyst.data.InternalRow;
import com.elveria.platform.catalyst.data.Timestamp;
import com.elveria.platform.catalyst.memory.MemoryHolder;

import cz.calvadex.DataType;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes values by position into a binary row or array (layout in BinarySection).
 */
public interface BinaryWriter {

    void setNullAt(int pos);

    void writeBoolean(int pos, boolean value);

    void writeByte(int pos, byte value);

    void writeShort(int pos, short value);

    void writeInt(int pos, int value);

    void writeLong(int pos, long value);

    void writeFloat(int pos, float value);

    void writeDouble(int pos, double value);

    void writeBinary(int pos, byte[] bytes);

    void writeTimestamp(int pos, Timestamp value);

    void writeArray(int pos, BinaryArray array);

    void writeMap(int pos, BinaryMap map);

    void writeRow(int pos, BinaryRow row);

    /**
     * Rewinds to an empty row or array, keeping the memory.
     */
    void reset();

    /**
     * Fixes the written size of the target, so it can be copied into another writer.
     */
    void complete();

    /**
     * Writes value, in the forms GenericRow keeps (or an InternalArray, InternalMap or InternalRow
     * for nested types), as type; null marks the position null. Nested values are converted in
     * temporary untracked buffers and copied in, so only the target's own segments count against
     * the memory budget.
     */
    static void write(BinaryWriter writer, int pos, Object value, DataType type) {
        // Null sets the null bit before the type is examined, so even a category without a case
        // accepts null.
        if (value == null) {
            writer.setNullAt(pos);
            return;
        }
        switch (type.getCategory()) {
            case BOOLEAN:
                writer.writeBoolean(pos, (Boolean) value);
                break;
            case INT8:
                writer.writeByte(pos, (Byte) value);
                break;
            case INT16:
                writer.writeShort(pos, (Short) value);
                break;
            case INT32:
            // DATE and INTERVAL_YEAR_MONTH share the int slot because their internal forms are
            // Integer epoch days and months; a value of another boxed type throws
            // ClassCastException.
            case DATE:
            case INTERVAL_YEAR_MONTH:
                writer.writeInt(pos, (Integer) value);
                break;
            case INT64:
            // INTERVAL_DAY_TIME is stored like INT64 because its internal form is Long
            // milliseconds.
            case INTERVAL_DAY_TIME:
                writer.writeLong(pos, (Long) value);
                break;
            case FLOAT32:
                writer.writeFloat(pos, (Float) value);
                break;
            case FLOAT64:
                writer.writeDouble(pos, (Double) value);
                break;
            case DECIMAL:
                // setScale without a rounding mode throws ArithmeticException when the value has
                // more fractional digits than the type's scale. The unscaled two's-complement
                // bytes are stored: 12.3 at scale 2 becomes 1230, bytes 0x04 0xCE.
                BigDecimal decimal = ((BigDecimal) value).setScale((int) type.getDecimalTypeInfo().getScale());
                writer.writeBinary(pos, decimal.unscaledValue().toByteArray());
                break;
            case CHAR:
            case VARCHAR:
            case STRING:
            case JSON:
                // A String is encoded as UTF-8; a byte[] is written as given and assumed to be
                // UTF-8 already.
                writer.writeBinary(pos, value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8) : (byte[]) value);
                break;
            case BINARY:
                writer.writeBinary(pos, (byte[]) value);
                break;
            case TIMESTAMP_LTZ:
            case TIMESTAMP_NTZ:
                writer.writeTimestamp(pos, (Timestamp) value);
                break;
            case ARRAY:
                // A plain Object[] is wrapped as a GenericArray, so both accepted forms go through
                // the same conversion with the element type.
                InternalArray array = value instanceof InternalArray ? (InternalArray) value : new GenericArray((Object[]) value);
                writer.writeArray(pos, new InternalArrayWriter(type.getArrayTypeInfo().getElementType(),
                        MemoryHolder.NOOP_MEMORY_HOLDER).toBinaryArray(array));
                break;
            case MAP:
                // A java.util.Map is wrapped as a GenericMap, whose key and value arrays follow
                // the map's iteration order.
                InternalMap map = value instanceof InternalMap ? (InternalMap) value : new GenericMap((Map<?, ?>) value);
                writer.writeMap(pos, new InternalMapWriter(type.getMapTypeInfo().getKeyType(),
                        type.getMapTypeInfo().getValueType(), MemoryHolder.NOOP_MEMORY_HOLDER).toBinaryMap(map));
                break;
            case STRUCT:
                InternalRow row = value instanceof InternalRow ? (InternalRow) value : new GenericRow((Object[]) value);
                // Field types are collected in declaration order, so position i of the row is
                // written with the type of field i.
                DataType[] fieldTypes = type.getStructTypeInfo().getFieldsList().stream()
                        .map(field -> field.getType()).toArray(DataType[]::new);
                writer.writeRow(pos, new InternalRowWriter(fieldTypes, MemoryHolder.NOOP_MEMORY_HOLDER).toBinaryRow(row));
                break;
            default:
                throw new UnsupportedOperationException("not support dataType: " + type);
        }
    }
}
