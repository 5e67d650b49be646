/*
 * Translates between ingestion DataType categories and Arrow types. convertToExternalSchema turns
 * a list of data fields into an ArrowSchema. Each field becomes an Arrow Field through
 * toArrowField, which recurses into arrays, maps and structs and attaches metadata, while
 * primary-key, distribution and partition field ids are resolved to column positions. toArrowType
 * maps each scalar category to an Arrow type, and fromArrowType maps Arrow types back to
 * categories so the batch writer can pick vector writers. The backward mapping is coarser: every
 * UTF-8 type comes back as STRING, so char, varchar and json details survive only in the field
 * metadata.
 */
package com.elveria.platform.arrow;

import cz.calvadex.DataType;
import cz.calvadex.DataTypeCategory;
import cz.calvadex.StructTypeInfo;
import cz.calvadex.ingestion.v2.IngestionV2;
import cz.shade.org.apache.arrow.vector.types.DateUnit;
import cz.shade.org.apache.arrow.vector.types.FloatingPointPrecision;
import cz.shade.org.apache.arrow.vector.types.IntervalUnit;
import cz.shade.org.apache.arrow.vector.types.TimeUnit;
import cz.shade.org.apache.arrow.vector.types.pojo.ArrowType;
import cz.shade.org.apache.arrow.vector.types.pojo.Field;
import cz.shade.org.apache.arrow.vector.types.pojo.FieldType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Holds no state; all of its methods are static.
 */
public class ArrowSchemaConvert {

    /**
     * Metadata key for the column's field id, which is added only for ids above zero.
     */
    private static final String FIELD_ID_KEY = "PARQUET:field_id";

    /**
     * Metadata key for the declared text type, such as "varchar(20)", set for char, varchar and
     * json columns.
     */
    public static final String TYPE_KEY = "CzType";

    /**
     * Column positions follow the order of fields, and every zone-aware timestamp is given the
     * "UTC" zone. When streamSchema is null, no key columns are recorded.
     */
    public static ArrowSchema convertToExternalSchema(IngestionV2.StreamSchema streamSchema, List<IngestionV2.DataField> fields) {
        Map<Integer, IngestionV2.DataField> fieldIdMap = new HashMap<>();
        List<DataType> originalTypes = new ArrayList<>();
        List<Field> arrowFields = new ArrayList<>();
        Map<Integer, Integer> fieldIndexMap = new HashMap<>();
        int index = 0;
        // Both maps are keyed by field id, so if two fields share an id, the later one replaces
        // the earlier in both maps.
        for (IngestionV2.DataField field : fields) {
            fieldIdMap.put(field.getType().getFieldId(), field);
            fieldIndexMap.put(field.getType().getFieldId(), index++);
            originalTypes.add(field.getType());
            arrowFields.add(toArrowField(field.getName(), field.getType(), "UTC"));
        }
        // This is a set, so a column that is, say, both primary key and partition source is listed
        // once: a primary key on field id 7 at position 2 and a partition on the same id give {2}.
        Set<Integer> keyIndex = new HashSet<>();
        if (null != streamSchema && streamSchema.hasPrimaryKeySpec()) {
            // Each listed field id is resolved through fieldIdMap and then to its position in
            // fields.
            for (Integer fieldId : streamSchema.getPrimaryKeySpec().getFieldIdsList()) {
                IngestionV2.DataField keyDataField = fieldIdMap.get(fieldId);
                keyIndex.add(fieldIndexMap.get(keyDataField.getType().getFieldId()));
            }
        }

        if (null != streamSchema && streamSchema.hasDistSpec()) {
            for (Integer fieldId : streamSchema.getDistSpec().getFieldIdsList()) {
                IngestionV2.DataField distDataField = fieldIdMap.get(fieldId);
                keyIndex.add(fieldIndexMap.get(distDataField.getType().getFieldId()));
            }
        }
        if (null != streamSchema && streamSchema.hasPartitionSpec()) {
            // The partition spec lists its field ids as source ids; they are resolved the same way
            // as the other keys.
            for (Integer fieldId : streamSchema.getPartitionSpec().getSrcFieldIdsList()) {
                IngestionV2.DataField partitionDataField = fieldIdMap.get(fieldId);
                keyIndex.add(fieldIndexMap.get(partitionDataField.getType().getFieldId()));
            }
        }

        // These positions become the key columns that ArrowRecordBatchWriter.write refuses to
        // leave null.
        return new ArrowSchema(originalTypes, arrowFields, keyIndex);
    }

    /**
     * Only char, varchar and json get a type entry, because all three share Arrow's Utf8 type with
     * string; a char of length 10 gives "char(10)".
     */
    private static Map<String, String> extractKeyValueMetadata(DataType dataType) {
        Map<String, String> metadata = new HashMap<>();
        if (dataType.getCategory() == DataTypeCategory.CHAR) {
            metadata.put(TYPE_KEY, "char(" + dataType.getCharTypeInfo().getLength() + ")");
        } else if (dataType.getCategory() == DataTypeCategory.VARCHAR) {
            metadata.put(TYPE_KEY, "varchar(" + dataType.getVarCharTypeInfo().getLength() + ")");
        } else if (dataType.getCategory() == DataTypeCategory.JSON) {
            metadata.put(TYPE_KEY, "json");
        }

        // Ids of zero or below are left out of the metadata.
        if (dataType.getFieldId() > 0) {
            metadata.put(FIELD_ID_KEY, String.valueOf(dataType.getFieldId()));
        }

        return metadata;
    }

    /**
     * Nested categories build their children here rather than in toArrowType, which rejects them;
     * each level gets its own metadata map.
     */
    private static Field toArrowField(String name, DataType dataType, String timeZoneId) {
        Map<String, String> metadata = extractKeyValueMetadata(dataType);

        switch (dataType.getCategoryValue()) {
            case DataTypeCategory.ARRAY_VALUE:
                FieldType arrayFieldType =
                        new FieldType(dataType.getNullable(), ArrowType.List.INSTANCE, null, metadata);
                return new Field(name, arrayFieldType, new ArrayList<Field>() {
                    {
                        // An array has exactly one child, named "element", which carries the
                        // element type.
                        this.add(toArrowField("element", dataType.getArrayTypeInfo().getElementType(), timeZoneId));
                    }
                });
            case DataTypeCategory.MAP_VALUE:
                // The false flag declares the map keys as not sorted.
                FieldType mapType =
                        new FieldType(dataType.getNullable(),
                                new ArrowType.Map(false), null, metadata);
                DataType keyType = dataType.getMapTypeInfo().getKeyType();
                DataType valueType = dataType.getMapTypeInfo().getValueType();
                // Keys are forced to be non-nullable whatever the declared key type says, while
                // the value keeps its own nullability.
                keyType = keyType.toBuilder().setNullable(false).build();
                // The entries become a non-nullable struct of "key" followed by "value", the child
                // shape of Arrow's map type and the names the batch writer looks up.
                DataType mapStructType = DataType.newBuilder().setCategory(DataTypeCategory.STRUCT)
                        .setStructTypeInfo(StructTypeInfo.newBuilder()
                                .addFields(StructTypeInfo.Field.newBuilder().setName("key").setType(keyType).build())
                                .addFields(StructTypeInfo.Field.newBuilder().setName("value").setType(valueType).build())
                                .build()).setNullable(false).build();
                return new Field(name, mapType, new ArrayList<Field>() {
                    {
                        this.add(toArrowField("entries", mapStructType, timeZoneId));
                    }
                });
            case DataTypeCategory.STRUCT_VALUE:
                FieldType structFieldType =
                        new FieldType(dataType.getNullable(),
                                ArrowType.Struct.INSTANCE, null, metadata);
                // Children keep the declared order of struct fields, so child ordinal i is struct
                // field i.
                return new Field(name, structFieldType, new ArrayList<>(dataType.getStructTypeInfo().getFieldsList().stream()
                        .map(field -> toArrowField(field.getName(), field.getType(), timeZoneId))
                        .collect(Collectors.toList())));
            default:
                FieldType defaultType =
                        new FieldType(dataType.getNullable(), toArrowType(dataType, timeZoneId), null, metadata);
                // Scalar fields have no children, so null is passed as the child list.
                return new Field(name, defaultType, null);

        }
    }

    /**
     * Handles scalar categories only; timeZoneId affects only TIMESTAMP_LTZ.
     */
    public static ArrowType toArrowType(DataType dataType, String timeZoneId) {
        switch (dataType.getCategoryValue()) {
            case DataTypeCategory.INT8_VALUE:
                return new ArrowType.Int(8, true);
            case DataTypeCategory.INT16_VALUE:
                return new ArrowType.Int(16, true);
            case DataTypeCategory.INT32_VALUE:
                return new ArrowType.Int(32, true);
            case DataTypeCategory.INT64_VALUE:
                return new ArrowType.Int(64, true);
            case DataTypeCategory.FLOAT32_VALUE:
                return new ArrowType.FloatingPoint(
                        FloatingPointPrecision.SINGLE);
            case DataTypeCategory.FLOAT64_VALUE:
                return new ArrowType.FloatingPoint(
                        FloatingPointPrecision.DOUBLE);
            case DataTypeCategory.DECIMAL_VALUE:
                // Precision and scale come from the decimal type info, and a decimal without that
                // info is rejected.
                if (dataType.hasDecimalTypeInfo()) {
                    int precision = Integer.parseInt(String.valueOf(dataType.getDecimalTypeInfo().getPrecision()));
                    int scale = Integer.parseInt(String.valueOf(dataType.getDecimalTypeInfo().getScale()));
                    return new ArrowType.Decimal(precision, scale);
                }
                throw new UnsupportedOperationException("Decimal dataType not has decimalTypeInfo." + dataType);
            case DataTypeCategory.BOOLEAN_VALUE:
                return ArrowType.Bool.INSTANCE;
            // character categories: varchar, char, string and json
            case DataTypeCategory.VARCHAR_VALUE:
            case DataTypeCategory.CHAR_VALUE:
            case DataTypeCategory.STRING_VALUE:
            case DataTypeCategory.JSON_VALUE:
                return ArrowType.Utf8.INSTANCE;
            case DataTypeCategory.BINARY_VALUE:
                return ArrowType.Binary.INSTANCE;
            case DataTypeCategory.DATE_VALUE:
                return new ArrowType.Date(DateUnit.DAY);
            case DataTypeCategory.TIMESTAMP_LTZ_VALUE:
                // The stored unit becomes the Arrow time unit; for example, MILLISECONDS gives a
                // millisecond timestamp in the given zone.
                switch (dataType.getTimestampInfo().getTsUnit()) {
                    case SECONDS:
                        return new ArrowType.Timestamp(TimeUnit.SECOND, timeZoneId);
                    case MILLISECONDS:
                        return new ArrowType.Timestamp(TimeUnit.MILLISECOND, timeZoneId);
                    case MICROSECONDS:
                        return new ArrowType.Timestamp(TimeUnit.MICROSECOND, timeZoneId);
                    case NANOSECONDS:
                        return new ArrowType.Timestamp(TimeUnit.NANOSECOND, timeZoneId);
                    default:
                        throw new UnsupportedOperationException("not supported timestamp type: " + dataType);
                }
            case DataTypeCategory.INTERVAL_YEAR_MONTH_VALUE:
                return new ArrowType.Interval(IntervalUnit.YEAR_MONTH);
            case DataTypeCategory.INTERVAL_DAY_TIME_VALUE:
                // Day-time intervals become a microsecond Arrow Duration, not an Arrow Interval.
                return new ArrowType.Duration(TimeUnit.MICROSECOND);
            case DataTypeCategory.TIMESTAMP_NTZ_VALUE:
                // Zone-free timestamps always use microsecond precision and a null zone;
                // fromArrowType depends on the null zone to tell them apart from TIMESTAMP_LTZ.
                return new ArrowType.Timestamp(TimeUnit.MICROSECOND, null);
            // Nested categories are rejected here because toArrowField builds them.
            case DataTypeCategory.ARRAY_VALUE:
            case DataTypeCategory.STRUCT_VALUE:
            case DataTypeCategory.MAP_VALUE:
            default:
                throw new UnsupportedOperationException("not support dataType: " + dataType);
        }
    }

    /**
     * Dispatches on the exact ArrowType class, so only the classes listed are accepted; each
     * branch either sets a category or throws.
     */
    public static DataTypeCategory fromArrowType(ArrowType arrowType) {
        DataTypeCategory dataTypeCategory = null;
        Class<? extends ArrowType> clz = arrowType.getClass();
        if (ArrowType.Int.class.equals(clz)) {
            // Bit width is converted to bytes: 32 bits / 8 = 4 gives INT32, while a width of 128
            // bits gives 16 and is rejected.
            int typeWidth = ((ArrowType.Int) arrowType).getBitWidth() / Byte.SIZE;
            switch (typeWidth) {
                case 1:
                    dataTypeCategory = DataTypeCategory.forNumber(DataTypeCategory.INT8_VALUE);
                    break;
                case 2:
                    dataTypeCategory = DataTypeCategory.forNumber(DataTypeCategory.INT16_VALUE);
                    break;
                case 4:
                    dataTypeCategory = DataTypeCategory.forNumber(DataTypeCategory.INT32_VALUE);
                    break;
                case 8:
                    dataTypeCategory = DataTypeCategory.forNumber(DataTypeCategory.INT64_VALUE);
                    break;
                default:
                    throw new UnsupportedOperationException(String.format("not support type width: %s of int: %s", typeWidth, arrowType));
            }
        } else if (ArrowType.FloatingPoint.class.equals(clz)) {
            FloatingPointPrecision precision = ((ArrowType.FloatingPoint) arrowType).getPrecision();
            switch (precision) {
                case SINGLE:
                    dataTypeCategory = DataTypeCategory.forNumber(DataTypeCategory.FLOAT32_VALUE);
                    break;
                case DOUBLE:
                    dataTypeCategory = DataTypeCategory.forNumber(DataTypeCategory.FLOAT64_VALUE);
                    break;
                case HALF:
                default:
                    throw new UnsupportedOperationException(String.format("not support precision: %s of floatingPoint: %s", precision, arrowType));
            }
        } else if (ArrowType.Decimal.class.equals(clz)) {
            dataTypeCategory = DataTypeCategory.forNumber(DataTypeCategory.DECIMAL_VALUE);
        } else if (ArrowType.Bool.class.equals(clz)) {
            dataTypeCategory = DataTypeCategory.forNumber(DataTypeCategory.BOOLEAN_VALUE);
        } else if (ArrowType.Utf8.class.equals(clz)) {
            // Every Utf8 field maps back to STRING, whether it was built from char, varchar, json
            // or string.
            dataTypeCategory = DataTypeCategory.forNumber(DataTypeCategory.STRING_VALUE);
        } else if (ArrowType.Binary.class.equals(clz)) {
            dataTypeCategory = DataTypeCategory.forNumber(DataTypeCategory.BINARY_VALUE);
        } else if (ArrowType.Date.class.equals(clz)) {
            dataTypeCategory = DataTypeCategory.forNumber(DataTypeCategory.DATE_VALUE);
        } else if (ArrowType.Timestamp.class.equals(clz)) {
            String timezone = ((ArrowType.Timestamp) arrowType).getTimezone();
            // A null zone means TIMESTAMP_NTZ, and any zone string, not only "UTC", means
            // TIMESTAMP_LTZ; the time unit is not inspected.
            if (timezone == null) {
                dataTypeCategory = DataTypeCategory.forNumber(DataTypeCategory.TIMESTAMP_NTZ_VALUE);
            } else {
                dataTypeCategory = DataTypeCategory.forNumber(DataTypeCategory.TIMESTAMP_LTZ_VALUE);
            }
        } else if (ArrowType.Duration.class.equals(clz)) {
            dataTypeCategory = DataTypeCategory.forNumber(DataTypeCategory.INTERVAL_DAY_TIME_VALUE);
        } else if (ArrowType.Interval.class.equals(clz)) {
            // Only YEAR_MONTH intervals are accepted; any other interval unit throws.
            if (((ArrowType.Interval) arrowType).getUnit() != IntervalUnit.YEAR_MONTH) {
                throw new UnsupportedOperationException("not support interval unit: " + ((ArrowType.Interval) arrowType).getUnit());
            }
            dataTypeCategory = DataTypeCategory.forNumber(DataTypeCategory.INTERVAL_YEAR_MONTH_VALUE);
        } else if (ArrowType.List.class.equals(clz)) {
            // Container types map only to their category, and their children are resolved when the
            // batch writer recurses into the child vectors.
            dataTypeCategory = DataTypeCategory.forNumber(DataTypeCategory.ARRAY_VALUE);
        } else if (ArrowType.Struct.class.equals(clz)) {
            dataTypeCategory = DataTypeCategory.forNumber(DataTypeCategory.STRUCT_VALUE);
        } else if (ArrowType.Map.class.equals(clz)) {
            dataTypeCategory = DataTypeCategory.forNumber(DataTypeCategory.MAP_VALUE);
        } else {
            throw new UnsupportedOperationException("not support arrowType: " + arrowType);
        }
        return dataTypeCategory;
    }

}
