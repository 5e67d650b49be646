/*
 * Converts one client row into an Iceberg GenericRecord by walking the record's struct fields by
 * position. Each column is read through the row's DataGetters, recursing into arrays, maps and
 * structs with the matching stream type and Iceberg type. Each stream category maps to the Java
 * class Iceberg expects: small ints widen to Integer, dates become LocalDate, timestamps offset or
 * local date-times, and binaries ByteBuffer. The three byte limits are fixed per converter and
 * checked before any string is decoded.
 */
package com.elveria.platform.bulkload;

import com.elveria.platform.catalyst.data.DataGetters;
import com.elveria.platform.catalyst.data.InternalArray;
import com.elveria.platform.catalyst.data.InternalMap;
import com.elveria.platform.catalyst.data.InternalRow;
import com.elveria.platform.client.api.Row;

import cz.calvadex.DataType;
import cz.calvadex.StructTypeInfo;
import cz.calvadex.ingestion.v2.IngestionV2;
import cz.shade.org.apache.iceberg.data.GenericRecord;
import cz.shade.org.apache.iceberg.types.Type;
import cz.shade.org.apache.iceberg.types.Types;
import cz.shade.org.apache.iceberg.util.DateTimeUtil;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads every column of a row (an ArrowRow, through its DataGetters) into an Iceberg record of the
 * schema SchemaConverter gives, in the value classes Iceberg's generic Parquet writer takes. A
 * string (CHAR, VARCHAR, STRING), JSON or binary value longer in bytes than its limit, also inside
 * arrays, maps and structs, is refused with IllegalArgumentException.
 */
final class RecordConverter {

    private final long maxStringBytes;

    private final long maxBinaryBytes;

    private final long maxJsonBytes;

    RecordConverter(long maxStringBytes, long maxBinaryBytes, long maxJsonBytes) {
        this.maxStringBytes = maxStringBytes;
        this.maxBinaryBytes = maxBinaryBytes;
        this.maxJsonBytes = maxJsonBytes;
    }

    /**
     * A column the row never set is written as null.
     */
    void convertToRecord(IngestionV2.StreamSchema schema, Row row, GenericRecord record) {
        // The cast requires the row to implement DataGetters; any other Row type throws
        // ClassCastException.
        DataGetters getters = (DataGetters) row;
        List<Types.NestedField> fields = record.struct().fields();
        // Field i of the record is paired with data field i of the stream schema, so both must
        // list columns in the same order, as SchemaConverter builds them.
        for (int i = 0; i < fields.size(); i++) {
            IngestionV2.DataField field = schema.getDataFields(i);
            record.set(i, convert(getters, i, field.getName(), field.getType(), fields.get(i).type()));
        }
    }

    private Object convert(DataGetters getters, int pos, String column, DataType type, Type icebergType) {
        // Checked before the type switch, so nulls pass through at every nesting level, including
        // array elements and map values.
        if (getters.isNullAt(pos)) {
            return null;
        }
        switch (type.getCategory()) {
            case BOOLEAN:
                return getters.getBoolean(pos);
            case INT8:
                // Iceberg int columns need Integer, so the byte and short are widened without
                // changing the value, e.g. -5 stays -5.
                return (int) getters.getByte(pos);
            case INT16:
                return (int) getters.getShort(pos);
            case INT32:
                return getters.getInt(pos);
            case INT64:
                return getters.getLong(pos);
            case FLOAT32:
                return getters.getFloat(pos);
            case FLOAT64:
                return getters.getDouble(pos);
            case DECIMAL:
                // Precision and scale come from the stream type, so the decimal matches the
                // Iceberg DecimalType built from the same info.
                return getters.getDecimal(pos, (int) type.getDecimalTypeInfo().getPrecision(),
                        (int) type.getDecimalTypeInfo().getScale());
            case CHAR:
            case VARCHAR:
            case STRING:
                // The limit counts encoded bytes, not characters: a 4-character string of 2-byte
                // UTF-8 characters is 8 bytes.
                return new String(limit(getters.getStringBytes(pos), maxStringBytes, "String", column),
                        StandardCharsets.UTF_8);
            case JSON:
                return new String(limit(getters.getStringBytes(pos), maxJsonBytes, "JSON", column),
                        StandardCharsets.UTF_8);
            case BINARY:
                return ByteBuffer.wrap(limit(getters.getBinary(pos), maxBinaryBytes, "Binary", column));
            case DATE:
                // The date is stored as days since the epoch; DateTimeUtil turns it into a
                // LocalDate.
                return DateTimeUtil.dateFromDays(getters.getDate(pos));
            case TIMESTAMP_LTZ:
                // LTZ gives a UTC OffsetDateTime from the microseconds, and NTZ a LocalDateTime.
                return DateTimeUtil.timestamptzFromMicros(getters.getTimestamp(pos).toMicros());
            case TIMESTAMP_NTZ:
                return DateTimeUtil.timestampFromMicros(getters.getTimestamp(pos).toMicros());
            case INTERVAL_DAY_TIME:
                // rows keep milliseconds, the file microseconds
                return getters.getIntervalDayTime(pos) * 1000L;
            case INTERVAL_YEAR_MONTH:
                return getters.getIntervalYearMonth(pos);
            case ARRAY:
                InternalArray array = getters.getArray(pos);
                List<Object> list = new ArrayList<>(array.size());
                for (int i = 0; i < array.size(); i++) {
                    // Errors in elements are reported under the outer column's name.
                    list.add(convert(array, i, column, type.getArrayTypeInfo().getElementType(),
                            icebergType.asListType().elementType()));
                }
                return list;
            case MAP:
                InternalMap map = getters.getMap(pos);
                Map<Object, Object> result = new LinkedHashMap<>();
                for (int i = 0; i < map.size(); i++) {
                    // Keys and values are read at the same index of the two arrays. LinkedHashMap
                    // keeps their order, and a repeated key keeps its first position but takes the
                    // last value.
                    result.put(convert(map.keyArray(), i, column, type.getMapTypeInfo().getKeyType(),
                                    icebergType.asMapType().keyType()),
                            convert(map.valueArray(), i, column, type.getMapTypeInfo().getValueType(),
                                    icebergType.asMapType().valueType()));
                }
                return result;
            case STRUCT:
                List<StructTypeInfo.Field> fields = type.getStructTypeInfo().getFieldsList();
                // The nested row is read with the stream type's field count, and field i is
                // converted against Iceberg struct field i.
                InternalRow struct = getters.getRow(pos, fields.size());
                GenericRecord record = GenericRecord.create(icebergType.asStructType());
                for (int i = 0; i < fields.size(); i++) {
                    record.set(i, convert(struct, i, column, fields.get(i).getType(),
                            icebergType.asStructType().fields().get(i).type()));
                }
                return record;
            default:
                throw new UnsupportedOperationException("Bulk load does not support column type " + type.getCategory());
        }
    }

    private static byte[] limit(byte[] value, long maxBytes, String kind, String column) {
        // A value exactly at the limit passes: with a limit of 10, 10 bytes are returned and 11
        // throw.
        if (value.length > maxBytes) {
            throw new IllegalArgumentException(String.format(
                    "%s value of column %s is %d bytes, over the limit of %d bytes", kind, column, value.length, maxBytes));
        }
        return value;
    }
}
