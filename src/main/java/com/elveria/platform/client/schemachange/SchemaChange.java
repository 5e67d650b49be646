package com.elveria.platform.client.schemachange;

import cz.calvadex.DataType;

/**
 * One change to a table's shape; Factory.Builder picks what applies it.
 */
public abstract class SchemaChange {

    /**
     * Adds a column after the existing ones.
     */
    public static class AddColumn extends SchemaChange {
        private final String columnName;
        private final DataType dataType;

        public AddColumn(String columnName, DataType dataType) {
            this.columnName = columnName;
            this.dataType = dataType;
        }

        public String getColumnName() {
            return columnName;
        }

        public DataType getDataType() {
            return dataType;
        }
    }
}
