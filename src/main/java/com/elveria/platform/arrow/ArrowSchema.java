package com.elveria.platform.arrow;

import cz.calvadex.DataType;
import cz.shade.org.apache.arrow.vector.types.pojo.Field;
import cz.shade.org.apache.arrow.vector.types.pojo.Schema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Arrow schema of a table with the original column types beside it, columns in data-field
 * order, and the positions of the key columns (primary, distribution and partition).
 */
public class ArrowSchema {
    private final List<DataType> originalTypes;
    private final List<Field> columns;
    private final Set<Integer> keyColumnsIndex;
    private final Schema schema;
    private final Map<String, Integer> columnIndexes = new HashMap<>();
    private final int rowSize;

    public ArrowSchema(List<DataType> originalTypes, List<Field> columns, Set<Integer> keyColumnsIndex) {
        this.originalTypes = originalTypes;
        this.columns = columns;
        this.keyColumnsIndex = keyColumnsIndex;
        this.schema = new Schema(columns);
        for (int i = 0; i < columns.size(); i++) {
            columnIndexes.put(columns.get(i).getName(), i);
        }
        this.rowSize = schema.serializeAsMessage().length;
    }

    public int getColumnCount() {
        return columns.size();
    }

    public Schema getSchema() {
        return schema;
    }

    public List<Field> getColumns() {
        return columns;
    }

    /**
     * Returns -1 for a name that is not a column.
     */
    public int getColumnIndex(String name) {
        return columnIndexes.getOrDefault(name, -1);
    }

    /**
     * Returns null for an index that is not a column.
     */
    public Field getColumnByIndex(int index) {
        return index >= 0 && index < columns.size() ? columns.get(index) : null;
    }

    /**
     * Returns null for an index that is not a column.
     */
    public DataType getColumnOriginalTypeByIndex(int index) {
        return index >= 0 && index < originalTypes.size() ? originalTypes.get(index) : null;
    }

    public Set<Integer> getKeyColumnsIndex() {
        return keyColumnsIndex;
    }

    /**
     * Bytes of the schema message every encoded batch starts with: the part of a batch's size that
     * does not grow with its rows.
     */
    public int getRowSize() {
        return rowSize;
    }
}
