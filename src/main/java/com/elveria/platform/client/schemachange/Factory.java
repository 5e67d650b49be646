/*
 * Declares a single operation that applies one SchemaChange to a StreamSchema builder, plus a
 * Builder that chooses the implementation for a change. Only AddColumn has an implementation; any
 * other kind makes build throw UnsupportedOperationException.
 */
package com.elveria.platform.client.schemachange;

import cz.calvadex.DataType;
import cz.calvadex.ingestion.v2.IngestionV2;

import java.io.IOException;

/**
 * Applies one kind of schema change to a stream schema.
 */
public interface Factory {

    IngestionV2.StreamSchema.Builder applySchemaChange(String schemaName, String tableName, SchemaChange schemaChange,
                                                       IngestionV2.StreamSchema.Builder streamSchema) throws IOException;

    class Builder {
        public static Factory build(SchemaChange schemaChange) {
            if (schemaChange instanceof SchemaChange.AddColumn) {
                return Builder::addColumn;
            }
            throw new UnsupportedOperationException("not support schema change: " + schemaChange.getClass().getName());
        }

        /**
         * A column without a field id gets the next one after the highest in use.
         */
        private static IngestionV2.StreamSchema.Builder addColumn(String schemaName, String tableName, SchemaChange schemaChange,
                                                                  IngestionV2.StreamSchema.Builder streamSchema) throws IOException {
            SchemaChange.AddColumn addColumn = (SchemaChange.AddColumn) schemaChange;
            // Starting at 0 gives a new column field id 1 on an empty schema; if the existing ids
            // are 3 and 7, the new column gets 8.
            int maxFieldId = 0;
            for (IngestionV2.DataField field : streamSchema.getDataFieldsList()) {
                // Names are compared exactly and case-sensitively. A duplicate throws before
                // anything is added, so the builder is left unchanged.
                if (field.getName().equals(addColumn.getColumnName())) {
                    throw new IOException(String.format("column %s already exists in %s.%s",
                            addColumn.getColumnName(), schemaName, tableName));
                }
                maxFieldId = Math.max(maxFieldId, field.getType().getFieldId());
            }
            DataType type = addColumn.getDataType();
            // A positive id supplied by the caller is kept as it is and is not compared with the
            // ids already in use.
            if (type.getFieldId() <= 0) {
                type = type.toBuilder().setFieldId(maxFieldId + 1).build();
            }
            // The same builder that was passed in is mutated and returned, so callers can chain
            // several changes on it.
            return streamSchema.addDataFields(IngestionV2.DataField.newBuilder()
                    .setName(addColumn.getColumnName()).setType(type));
        }
    }
}
