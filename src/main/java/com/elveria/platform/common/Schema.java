package com.elveria.platform.common;

import com.elveria.platform.operator.PartialRow;

import cz.shade.org.apache.kudu.KuduCommon;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Kudu-style schema of a V1 table (Table.getSchema, Table.getKeySchema): its columns in order,
 * the key and sort columns by name, and where each column sits in a row image (strings and
 * binaries keep a 16-byte slot there and their bytes aside).
 */
public class Schema {
    private final List<KuduCommon.ColumnSchemaPB> columns;
    private final Map<String, Integer> columnIndexMap = new HashMap<>();
    private final Map<String, Integer> keyIndexMap = new LinkedHashMap<>();
    private final Map<String, Integer> sortIndexMap = new LinkedHashMap<>();
    private final int[] offsets;
    private final int rowSize;

    public Schema(List<KuduCommon.ColumnSchemaPB> columns, List<String> sortColumnNames) {
        this.columns = columns;
        this.offsets = new int[columns.size()];
        int offset = 0;
        for (int i = 0; i < columns.size(); i++) {
            KuduCommon.ColumnSchemaPB column = columns.get(i);
            columnIndexMap.put(column.getName(), i);
            if (column.getIsKey()) {
                keyIndexMap.put(column.getName(), i);
            }
            offsets[i] = offset;
            offset += size(column.getType());
        }
        this.rowSize = offset;
        for (String name : sortColumnNames) {
            sortIndexMap.put(name, getColumnIndex(name));
        }
    }

    private static int size(KuduCommon.DataType type) {
        switch (type) {
            case BOOL:
            case INT8:
                return 1;
            case INT16:
                return 2;
            case INT32:
            case FLOAT:
            case DATE:
            case DECIMAL32:
                return 4;
            case INT64:
            case DOUBLE:
            case UNIXTIME_MICROS:
            case DECIMAL64:
                return 8;
            default:
                // DECIMAL128, and the pointer slot of STRING, VARCHAR and BINARY
                return 16;
        }
    }

    public List<KuduCommon.ColumnSchemaPB> getColumns() {
        return columns;
    }

    public int getColumnIndex(String name) {
        Integer index = columnIndexMap.get(name);
        if (index == null) {
            throw new IllegalArgumentException(String.format("Unknown column: %s", name));
        }
        return index;
    }

    public int getColumnOffset(int index) {
        return offsets[index];
    }

    public int getRowSize() {
        return rowSize;
    }

    public Map<String, Integer> getKeyIndexMap() {
        return keyIndexMap;
    }

    public Map<String, Integer> getSortIndexMap() {
        return sortIndexMap;
    }

    public PartialRow newPartialRow() {
        return new PartialRow(this);
    }
}
