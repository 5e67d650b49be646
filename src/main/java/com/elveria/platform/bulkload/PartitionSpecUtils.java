/*
 * Turns a static partition spec string into typed column values and stamps them on rows.
 * parsePartitionSpec splits the spec on commas, matches each column name to the stream schema,
 * strips one pair of surrounding quotes and converts the text by the column's type.
 * fillPartitionValues then writes the resulting map into every row given.
 */
package com.elveria.platform.bulkload;

import com.elveria.platform.client.api.Row;

import cz.calvadex.DataType;
import cz.calvadex.ingestion.v2.IngestionV2;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The static partition a bulk-load stream writes to, e.g. "dt=2024-01-01,region='eu'": every row
 * gets these column values.
 */
final class PartitionSpecUtils {

    private PartitionSpecUtils() {
    }

    /**
     * Gives the partition columns (by their name in the schema, matched ignoring case) with their
     * values in the form rows take them; values may be quoted. No spec gives an empty map.
     */
    static Map<String, Object> parsePartitionSpec(IngestionV2.StreamSchema schema, Optional<String> partitionSpecs) {
        Map<String, Object> values = new LinkedHashMap<>();
        // A missing or all-whitespace spec yields an empty map, so fillPartitionValues then
        // changes nothing.
        if (!partitionSpecs.isPresent() || partitionSpecs.get().trim().isEmpty()) {
            return values;
        }
        // Splitting on every comma means a value cannot itself contain a comma. Splitting with
        // limit 2 keeps any further '=' inside the value, so a=b=c gives column a and value b=c.
        for (String spec : partitionSpecs.get().split(",")) {
            String[] pair = spec.split("=", 2);
            if (pair.length != 2) {
                throw new IllegalArgumentException("Invalid partition spec: " + partitionSpecs.get());
            }
            String name = pair[0].trim();
            IngestionV2.DataField field = schema.getDataFieldsList().stream()
                    .filter(f -> f.getName().equalsIgnoreCase(name)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Partition column " + name + " is not in the table"));
            String value = pair[1].trim();
            // Only a matching pair is stripped: 'eu' becomes eu, while a lone ' or mixed quotes
            // such as 'eu" stay as written.
            if (value.length() >= 2 && (value.startsWith("'") && value.endsWith("'")
                    || value.startsWith("\"") && value.endsWith("\""))) {
                value = value.substring(1, value.length() - 1);
            }
            // Keys use the schema's spelling of the name; a column named twice keeps its first
            // position in the map but takes the later value.
            values.put(field.getName(), parseValue(field.getType(), value));
        }
        return values;
    }

    static void fillPartitionValues(Map<String, Object> partitionValues, Row... rows) {
        for (Row row : rows) {
            for (Map.Entry<String, Object> entry : partitionValues.entrySet()) {
                // Overwrites any value the row already held for a partition column.
                row.setValue(entry.getKey(), entry.getValue());
            }
        }
    }

    private static Object parseValue(DataType type, String value) {
        switch (type.getCategory()) {
            case BOOLEAN:
                // Any text other than true, in any case, parses as false rather than failing.
                return Boolean.valueOf(value);
            case INT8:
                return Byte.valueOf(value);
            case INT16:
                return Short.valueOf(value);
            case INT32:
                return Integer.valueOf(value);
            case INT64:
                return Long.valueOf(value);
            case FLOAT32:
                return Float.valueOf(value);
            case FLOAT64:
                return Double.valueOf(value);
            case DECIMAL:
                return new BigDecimal(value);
            case CHAR:
            case VARCHAR:
            case STRING:
                return value;
            case DATE:
                // Date.valueOf and Timestamp.valueOf take the JDBC escape forms (yyyy-[m]m-[d]d,
                // plus hh:mm:ss[.f...] for timestamps) and throw IllegalArgumentException
                // otherwise; the numeric parsers throw NumberFormatException.
                return Date.valueOf(value);
            case TIMESTAMP_LTZ:
            case TIMESTAMP_NTZ:
                return Timestamp.valueOf(value);
            default:
                throw new UnsupportedOperationException("Partition column of type " + type.getCategory() + " is not supported");
        }
    }
}
