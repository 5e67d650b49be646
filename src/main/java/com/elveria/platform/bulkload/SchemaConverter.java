/*
 * Builds an Iceberg schema from a stream schema in two passes. The first pass finds the largest
 * field id anywhere in the type tree. The second converts each column recursively and hands out
 * fresh ids from one counter to every type whose id is not positive. The counter is a one-element
 * int array, so all the recursive helpers share and advance a single value.
 */
package com.elveria.platform.bulkload;

import cz.calvadex.DataType;
import cz.calvadex.StructTypeInfo;
import cz.calvadex.ingestion.v2.IngestionV2;
import cz.shade.org.apache.iceberg.Schema;
import cz.shade.org.apache.iceberg.types.Type;
import cz.shade.org.apache.iceberg.types.Types;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps a stream schema to the Iceberg schema of the staged files. Each field keeps the field id of
 * its type; fields without one (list elements, map keys and values, struct fields the server did
 * not number) are numbered after the largest id in the schema, so ids stay unique. Iceberg has no
 * 8 or 16 bit integers and no intervals: INT8 and INT16 become int, INTERVAL_YEAR_MONTH int
 * (months) and INTERVAL_DAY_TIME long (microseconds, as in the Arrow batches); timestamps are
 * microsecond timestamps, with zone for TIMESTAMP_LTZ.
 */
final class SchemaConverter {

    private SchemaConverter() {
    }

    static Schema convertToIcebergSchema(IngestionV2.StreamSchema schema) {
        int[] nextId = {0};
        for (IngestionV2.DataField field : schema.getDataFieldsList()) {
            nextId[0] = Math.max(nextId[0], maxFieldId(field.getType()));
        }
        // New ids start one past the largest given id: with ids 1 and 2 on the columns and an
        // unnumbered array element, the element gets 3. An empty schema starts at 1.
        nextId[0]++;
        List<Types.NestedField> fields = new ArrayList<>();
        for (IngestionV2.DataField field : schema.getDataFieldsList()) {
            fields.add(toField(field.getName(), field.getType(), nextId));
        }
        return new Schema(fields);
    }

    private static int maxFieldId(DataType type) {
        // Includes the type's own id, so top-level ids count as well as nested ones.
        int max = type.getFieldId();
        switch (type.getCategory()) {
            case ARRAY:
                return Math.max(max, maxFieldId(type.getArrayTypeInfo().getElementType()));
            case MAP:
                return Math.max(max, Math.max(maxFieldId(type.getMapTypeInfo().getKeyType()),
                        maxFieldId(type.getMapTypeInfo().getValueType())));
            case STRUCT:
                for (StructTypeInfo.Field field : type.getStructTypeInfo().getFieldsList()) {
                    max = Math.max(max, maxFieldId(field.getType()));
                }
                return max;
            default:
                return max;
        }
    }

    private static int fieldId(DataType type, int[] nextId) {
        // Any id of zero or less counts as unset. New ids are taken in depth-first order, so the
        // numbering depends on column order.
        return type.getFieldId() > 0 ? type.getFieldId() : nextId[0]++;
    }

    private static Types.NestedField toField(String name, DataType type, int[] nextId) {
        // The type's nullable flag decides whether the Iceberg field is optional or required.
        return Types.NestedField.of(fieldId(type, nextId), type.getNullable(), name, toType(type, nextId));
    }

    private static Type toType(DataType type, int[] nextId) {
        switch (type.getCategory()) {
            case BOOLEAN:
                return Types.BooleanType.get();
            case INT8:
            case INT16:
            case INT32:
            case INTERVAL_YEAR_MONTH:
                return Types.IntegerType.get();
            case INT64:
            case INTERVAL_DAY_TIME:
                return Types.LongType.get();
            case FLOAT32:
                return Types.FloatType.get();
            case FLOAT64:
                return Types.DoubleType.get();
            case DECIMAL:
                return Types.DecimalType.of((int) type.getDecimalTypeInfo().getPrecision(),
                        (int) type.getDecimalTypeInfo().getScale());
            case CHAR:
            case VARCHAR:
            case STRING:
            case JSON:
                return Types.StringType.get();
            case BINARY:
                return Types.BinaryType.get();
            case DATE:
                return Types.DateType.get();
            case TIMESTAMP_LTZ:
                return Types.TimestampType.withZone();
            case TIMESTAMP_NTZ:
                return Types.TimestampType.withoutZone();
            case ARRAY:
                DataType element = type.getArrayTypeInfo().getElementType();
                // The element's id is taken before its own type is converted, so it comes before
                // the ids of anything nested inside it.
                int elementId = fieldId(element, nextId);
                // Only one branch runs, so toType is called once and takes ids once.
                return element.getNullable() ? Types.ListType.ofOptional(elementId, toType(element, nextId))
                        : Types.ListType.ofRequired(elementId, toType(element, nextId));
            case MAP:
                DataType key = type.getMapTypeInfo().getKeyType();
                DataType value = type.getMapTypeInfo().getValueType();
                int keyId = fieldId(key, nextId);
                // Key and value ids are both taken before either type is converted. Only the
                // value's nullability is carried, as Iceberg map keys are always required.
                int valueId = fieldId(value, nextId);
                return value.getNullable()
                        ? Types.MapType.ofOptional(keyId, valueId, toType(key, nextId), toType(value, nextId))
                        : Types.MapType.ofRequired(keyId, valueId, toType(key, nextId), toType(value, nextId));
            case STRUCT:
                List<Types.NestedField> fields = new ArrayList<>();
                for (StructTypeInfo.Field field : type.getStructTypeInfo().getFieldsList()) {
                    // Struct fields go through toField, so each keeps its name and gets its own id
                    // and optionality.
                    fields.add(toField(field.getName(), field.getType(), nextId));
                }
                return Types.StructType.of(fields);
            default:
                throw new UnsupportedOperationException("Bulk load does not support column type " + type.getCategory());
        }
    }
}
