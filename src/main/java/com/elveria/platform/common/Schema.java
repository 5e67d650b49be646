package com.elveria.platform.common;

import com.elveria.platform.operator.PartialRow;

import cz.calvadex.DataType;
import cz.calvadex.FieldSchema;
import cz.calvadex.MetadataEntity;
import cz.shade.org.apache.kudu.KuduCommon;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Kudu-style schema of a V1 table (Table.getSchema, Table.getKeySchema).
 *
 * Built two ways:
 * - {@code new Schema(schemaPB, sortNames)}: columns in the order of the Kudu SchemaPB, with its types, key flags,
 *   nullability and type attributes; sortNames (may be empty) name the sort columns.
 * - {@code Schema.fromMeta(entity, keyNames, sortNames)}: from the FieldSchemas of a V1 table meta; keyNames mark
 *   the key columns (never nullable). {@link #getSchemaPB()} then gives the SchemaPB of the table and
 *   {@link #getKeySchema()} the schema of its key columns (with its own getSchemaPB()).
 *
 * Row image of a PartialRow: every column has a fixed-width slot at {@link #getColumnOffset(int)} of
 * {@link #getTypeSize} bytes (little-endian values); string, varchar and binary columns take 16 bytes there and keep
 * their bytes in the row's var-length data.
 */
public class Schema {
    private final KuduCommon.SchemaPB schemaPB;
    private final List<KuduCommon.ColumnSchemaPB> columns;
    private final int[] offsets;
    private final int rowSize;
    private final boolean hasNullableColumns;
    private final Map<String, Integer> columnIndexMap = new LinkedHashMap<>();
    private final Map<String, Integer> keyIndexMap = new LinkedHashMap<>();
    private final Map<String, Integer> sortIndexMap = new LinkedHashMap<>();

    public Schema(KuduCommon.SchemaPB schemaPB, Collection<String> sortNames) {
        this.schemaPB = schemaPB;
        this.columns = schemaPB.getColumnsList();
        this.offsets = new int[columns.size()];
        int size = 0;
        boolean nullable = false;
        for (int i = 0; i < columns.size(); i++) {
            KuduCommon.ColumnSchemaPB column = columns.get(i);
            offsets[i] = size;
            size += getTypeSize(column.getType());
            nullable |= column.getIsNullable();
            columnIndexMap.put(column.getName(), i);
            if (column.getIsKey()) {
                keyIndexMap.put(column.getName(), i);
            }
        }
        this.rowSize = size;
        this.hasNullableColumns = nullable;
        for (String name : sortNames) {
            sortIndexMap.put(name, getColumnIndex(name));
        }
    }

    public static Schema fromMeta(MetadataEntity.Entity meta, Collection<String> keyNames, Collection<String> sortNames) {
        KuduCommon.SchemaPB.Builder builder = KuduCommon.SchemaPB.newBuilder();
        for (FieldSchema field : meta.getTable().getTableSchema().getFieldsList()) {
            boolean key = keyNames.contains(field.getName());
            builder.addColumns(toColumnPB(field.getName(), field.getType(), key, !key && field.getType().getNullable()));
        }
        return new Schema(builder.build(), sortNames);
    }

    private static KuduCommon.ColumnSchemaPB toColumnPB(String name, DataType type, boolean key, boolean nullable) {
        KuduCommon.ColumnSchemaPB.Builder column = KuduCommon.ColumnSchemaPB.newBuilder()
                .setName(name).setIsKey(key).setIsNullable(nullable);
        KuduCommon.ColumnTypeAttributesPB.Builder attributes = KuduCommon.ColumnTypeAttributesPB.newBuilder();
        switch (type.getCategory()) {
            case INT8: return column.setType(KuduCommon.DataType.INT8).build();
            case INT16: return column.setType(KuduCommon.DataType.INT16).build();
            case INT32: return column.setType(KuduCommon.DataType.INT32).build();
            case INT64: return column.setType(KuduCommon.DataType.INT64).build();
            case FLOAT32: return column.setType(KuduCommon.DataType.FLOAT).build();
            case FLOAT64: return column.setType(KuduCommon.DataType.DOUBLE).build();
            case BOOLEAN: return column.setType(KuduCommon.DataType.BOOL).build();
            case DATE: return column.setType(KuduCommon.DataType.DATE).build();
            case TIMESTAMP_LTZ:
            case TIMESTAMP_NTZ: return column.setType(KuduCommon.DataType.UNIXTIME_MICROS).build();
            case STRING:
            case JSON: return column.setType(KuduCommon.DataType.STRING).build();
            case BINARY: return column.setType(KuduCommon.DataType.BINARY).build();
            case CHAR: return column.setType(KuduCommon.DataType.VARCHAR)
                    .setTypeAttributes(attributes.setLength((int) type.getCharTypeInfo().getLength())).build();
            case VARCHAR: return column.setType(KuduCommon.DataType.VARCHAR)
                    .setTypeAttributes(attributes.setLength((int) type.getVarCharTypeInfo().getLength())).build();
            case DECIMAL:
                int precision = (int) type.getDecimalTypeInfo().getPrecision();
                return column.setType(precision <= 9 ? KuduCommon.DataType.DECIMAL32 : precision <= 18 ? KuduCommon.DataType.DECIMAL64 : KuduCommon.DataType.DECIMAL128)
                        .setTypeAttributes(attributes.setPrecision(precision).setScale((int) type.getDecimalTypeInfo().getScale())).build();
            default:
                throw new IllegalArgumentException("Column " + name + " has type " + type.getCategory() + " which V1 tables do not support.");
        }
    }

    /**
     * Bytes of a column's slot in the row image: 16 (offset and length) for string, varchar and binary.
     */
    public static int getTypeSize(KuduCommon.DataType type) {
        switch (type) {
            case INT8:
            case BOOL: return 1;
            case INT16: return 2;
            case INT32:
            case FLOAT:
            case DATE:
            case DECIMAL32: return 4;
            case INT64:
            case DOUBLE:
            case UNIXTIME_MICROS:
            case DECIMAL64: return 8;
            case DECIMAL128:
            case STRING:
            case VARCHAR:
            case BINARY: return 16;
            default: throw new IllegalArgumentException("Unsupported column type " + type);
        }
    }

    public static boolean isVarLength(KuduCommon.DataType type) {
        return type == KuduCommon.DataType.STRING || type == KuduCommon.DataType.VARCHAR || type == KuduCommon.DataType.BINARY;
    }

    public KuduCommon.SchemaPB getSchemaPB() {
        return schemaPB;
    }

    /**
     * The key columns alone, in schema order, with no sort columns.
     */
    public Schema getKeySchema() {
        KuduCommon.SchemaPB.Builder builder = KuduCommon.SchemaPB.newBuilder();
        keyIndexMap.values().forEach(i -> builder.addColumns(columns.get(i)));
        return new Schema(builder.build(), Collections.emptyList());
    }

    public PartialRow newPartialRow() {
        return new PartialRow(this);
    }

    public int getColumnCount() {
        return columns.size();
    }

    public KuduCommon.ColumnSchemaPB getColumnByIndex(int index) {
        return columns.get(index);
    }

    public int getColumnIndex(String name) {
        Integer index = columnIndexMap.get(name);
        if (index == null) {
            throw new IllegalArgumentException("Unknown column: " + name);
        }
        return index;
    }

    public int getColumnOffset(int index) {
        return offsets[index];
    }

    public int getRowSize() {
        return rowSize;
    }

    public boolean hasNullableColumns() {
        return hasNullableColumns;
    }

    /**
     * Column name to column index, in schema order (Table.getColumnNamesMap; its keys are Table.getColumnNames).
     */
    public Map<String, Integer> getColumnIndexMap() {
        return columnIndexMap;
    }

    public Map<String, Integer> getKeyIndexMap() {
        return keyIndexMap;
    }

    public Map<String, Integer> getSortIndexMap() {
        return sortIndexMap;
    }
}
