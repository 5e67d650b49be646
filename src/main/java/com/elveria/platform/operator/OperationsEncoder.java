package com.elveria.platform.operator;

import com.elveria.platform.common.Schema;

import cz.shade.com.google.protobuf.ByteString;
import cz.shade.org.apache.kudu.KuduCommon;
import cz.shade.org.apache.kudu.RowOperations;
import cz.shade.scala.Tuple2;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Encodes rows into Kudu row operations and decodes them back.
 *
 * Format of RowOperationsPB.rows, one row after another: [1 byte ChangeType][is-set bitmap, (columns + 7) / 8
 * bytes, LSB first][null bitmap, same size, only when the schema has nullable columns][for each set, non-null
 * column in schema order: its fixed-width value little-endian, or for string/varchar/binary an int64 offset into
 * indirect_data and an int64 length].
 *
 * Decoding: {@code decodeOperations(pb, schema)} with the schema the rows were written on (a worker builds it from
 * the request: {@code new Schema(request.getSchemaPb(), request.getSortNamesList())}) gives per row its ChangeType
 * and the set columns by name, in schema order, a null value meaning set to null. Values come back as the Java types
 * PartialRow.addObject takes (timestamps as Long microseconds, dates as Integer epoch days), so a decoded row can be
 * set into a new row again with setValue(name, value).
 */
public class OperationsEncoder {

    /**
     * _1: the rows on their table's full schema (DataMutateRequest.row_operations); _2: the same rows on the key
     * schema (key_row_operations). Every operation is an AbstractRow.
     */
    public static Tuple2<RowOperations.RowOperationsPB, RowOperations.RowOperationsPB> encodeOperations(List<WriteOperation> operations) {
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        ByteArrayOutputStream indirect = new ByteArrayOutputStream();
        ByteArrayOutputStream keyRows = new ByteArrayOutputStream();
        ByteArrayOutputStream keyIndirect = new ByteArrayOutputStream();
        for (WriteOperation operation : operations) {
            AbstractRow row = operation.getRow();
            encodeRow(row.type(), row.getPartialRow(), row.getTable().getSchema(), rows, indirect);
            encodeRow(row.type(), row.getPartialRow(), row.getTable().getKeySchema(), keyRows, keyIndirect);
        }
        return new Tuple2<>(toPB(rows, indirect), toPB(keyRows, keyIndirect));
    }

    private static RowOperations.RowOperationsPB toPB(ByteArrayOutputStream rows, ByteArrayOutputStream indirect) {
        return RowOperations.RowOperationsPB.newBuilder()
                .setRows(ByteString.copyFrom(rows.toByteArray()))
                .setIndirectData(ByteString.copyFrom(indirect.toByteArray()))
                .build();
    }

    /**
     * Writes the row's columns that the target schema (the row's own schema or its key schema) holds.
     */
    private static void encodeRow(WriteOperation.ChangeType type, PartialRow row, Schema target,
                                  ByteArrayOutputStream rows, ByteArrayOutputStream indirect) {
        Schema schema = row.getSchema();
        int count = target.getColumnCount();
        int[] source = new int[count];
        BitSet isSet = new BitSet(count);
        BitSet isNull = new BitSet(count);
        for (int i = 0; i < count; i++) {
            source[i] = schema.getColumnIndex(target.getColumnByIndex(i).getName());
            isSet.set(i, row.getColumnsBitSet().get(source[i]));
            isNull.set(i, row.getNullsBitSet().get(source[i]));
        }
        rows.write(type.toEncodedByte());
        rows.write(Bytes.fromBitSet(isSet, count), 0, Bytes.getBitSetSize(count));
        if (target.hasNullableColumns()) {
            rows.write(Bytes.fromBitSet(isNull, count), 0, Bytes.getBitSetSize(count));
        }
        for (int i = isSet.nextSetBit(0); i >= 0; i = isSet.nextSetBit(i + 1)) {
            if (isNull.get(i)) {
                continue;
            }
            KuduCommon.DataType dataType = target.getColumnByIndex(i).getType();
            if (Schema.isVarLength(dataType)) {
                ByteBuffer data = row.getVarLengthData().get(source[i]).duplicate();
                ByteBuffer pointer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                        .putLong(indirect.size()).putLong(data.remaining());
                rows.write(pointer.array(), 0, 16);
                byte[] bytes = new byte[data.remaining()];
                data.get(bytes);
                indirect.write(bytes, 0, bytes.length);
            } else {
                rows.write(row.getRowAlloc(), schema.getColumnOffset(source[i]), Schema.getTypeSize(dataType));
            }
        }
    }

    public static List<Tuple2<WriteOperation.ChangeType, Map<String, Object>>> decodeOperations(RowOperations.RowOperationsPB pb, Schema schema) {
        ByteBuffer rows = pb.getRows().asReadOnlyByteBuffer().order(ByteOrder.LITTLE_ENDIAN);
        byte[] indirect = pb.getIndirectData().toByteArray();
        int count = schema.getColumnCount();
        List<Tuple2<WriteOperation.ChangeType, Map<String, Object>>> result = new ArrayList<>();
        while (rows.hasRemaining()) {
            WriteOperation.ChangeType type = toChangeType(rows.get());
            BitSet isSet = readBitSet(rows, count);
            BitSet isNull = schema.hasNullableColumns() ? readBitSet(rows, count) : new BitSet();
            Map<String, Object> values = new LinkedHashMap<>();
            for (int i = isSet.nextSetBit(0); i >= 0; i = isSet.nextSetBit(i + 1)) {
                KuduCommon.ColumnSchemaPB column = schema.getColumnByIndex(i);
                values.put(column.getName(), isNull.get(i) ? null : readValue(rows, indirect, column));
            }
            result.add(new Tuple2<>(type, values));
        }
        return result;
    }

    private static WriteOperation.ChangeType toChangeType(byte encoded) {
        for (WriteOperation.ChangeType type : WriteOperation.ChangeType.values()) {
            if (type.toEncodedByte() == encoded) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown row operation type " + encoded);
    }

    private static BitSet readBitSet(ByteBuffer rows, int count) {
        byte[] bytes = new byte[Bytes.getBitSetSize(count)];
        rows.get(bytes);
        return BitSet.valueOf(bytes);
    }

    private static Object readValue(ByteBuffer rows, byte[] indirect, KuduCommon.ColumnSchemaPB column) {
        switch (column.getType()) {
            case BOOL: return rows.get() != 0;
            case INT8: return rows.get();
            case INT16: return rows.getShort();
            case INT32:
            case DATE: return rows.getInt();
            case INT64:
            case UNIXTIME_MICROS: return rows.getLong();
            case FLOAT: return rows.getFloat();
            case DOUBLE: return rows.getDouble();
            case DECIMAL32: return BigDecimal.valueOf(rows.getInt(), column.getTypeAttributes().getScale());
            case DECIMAL64: return BigDecimal.valueOf(rows.getLong(), column.getTypeAttributes().getScale());
            case DECIMAL128:
                BigInteger low = new BigInteger(Long.toUnsignedString(rows.getLong()));
                return new BigDecimal(BigInteger.valueOf(rows.getLong()).shiftLeft(64).add(low), column.getTypeAttributes().getScale());
            default:
                int offset = (int) rows.getLong();
                int length = (int) rows.getLong();
                byte[] bytes = Arrays.copyOfRange(indirect, offset, offset + length);
                return column.getType() == KuduCommon.DataType.BINARY ? bytes : new String(bytes, StandardCharsets.UTF_8);
        }
    }
}
