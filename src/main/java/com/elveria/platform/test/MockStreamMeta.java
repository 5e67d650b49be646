package com.elveria.platform.test;

import cz.calvadex.DataType;
import cz.calvadex.DataTypeCategory;
import cz.calvadex.DecimalTypeInfo;
import cz.calvadex.TimestampInfo;
import cz.calvadex.TimestampUnit;
import cz.calvadex.VarCharTypeInfo;
import cz.calvadex.ingestion.Ingestion;
import cz.calvadex.ingestion.v2.IngestionV2;
import cz.shade.com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;

/**
 * Tables of the mock controller: a table whose name holds "pk" is a primary-key (ACID) table,
 * one whose name holds "cluster" a CLUSTER table, any other a NORMAL one. Plain tables have the
 * columns id INT32 (the key) and name STRING. The stream schema tells the type by its specs (a
 * primary key spec for ACID, a distribution spec for CLUSTER), as ArrowIGSTableMeta reads them.
 */
@VisibleForTesting
public class MockStreamMeta {

    public static Ingestion.IGSTableType getTableType(String schemaName, String tableName) {
        if (tableName.contains("pk")) {
            return Ingestion.IGSTableType.ACID;
        }
        return tableName.contains("cluster") ? Ingestion.IGSTableType.CLUSTER : Ingestion.IGSTableType.NORMAL;
    }

    public static IngestionV2.StreamSchema getTableMeta(Ingestion.IGSTableType tableType) {
        return schema(tableType,
                field("id", 1, type(DataTypeCategory.INT32, false)),
                field("name", 2, type(DataTypeCategory.STRING, true)));
    }

    /**
     * The V1 controller's tables in a schema whose name holds "types": id INT32 (the key) and a
     * nullable column of each other type a V1 table carries, one decimal for each width.
     */
    public static IngestionV2.StreamSchema getAllTypesTableMeta(Ingestion.IGSTableType tableType) {
        DataTypeCategory[] categories = {DataTypeCategory.INT8, DataTypeCategory.INT16, DataTypeCategory.INT64,
                DataTypeCategory.FLOAT32, DataTypeCategory.FLOAT64, DataTypeCategory.BOOLEAN, DataTypeCategory.DATE,
                DataTypeCategory.TIMESTAMP_LTZ, DataTypeCategory.STRING, DataTypeCategory.VARCHAR, DataTypeCategory.BINARY};
        List<IngestionV2.DataField> fields = new ArrayList<>();
        fields.add(field("id", 1, type(DataTypeCategory.INT32, false)));
        for (DataTypeCategory category : categories) {
            DataType.Builder type = type(category, true);
            if (category == DataTypeCategory.TIMESTAMP_LTZ) {
                type.setTimestampInfo(TimestampInfo.newBuilder().setTsUnit(TimestampUnit.MICROSECONDS));
            } else if (category == DataTypeCategory.VARCHAR) {
                type.setVarCharTypeInfo(VarCharTypeInfo.newBuilder().setLength(3));
            }
            fields.add(field(category.name().toLowerCase(), fields.size() + 1, type));
        }
        for (int precision : new int[]{9, 18, 38}) {
            fields.add(field("decimal" + precision, fields.size() + 1, type(DataTypeCategory.DECIMAL, true)
                    .setDecimalTypeInfo(DecimalTypeInfo.newBuilder().setPrecision(precision).setScale(2))));
        }
        return schema(tableType, fields.toArray(new IngestionV2.DataField[0]));
    }

    static DataType.Builder type(DataTypeCategory category, boolean nullable) {
        return DataType.newBuilder().setCategory(category).setNullable(nullable);
    }

    static IngestionV2.DataField field(String name, int fieldId, DataType.Builder type) {
        return IngestionV2.DataField.newBuilder().setName(name).setType(type.setFieldId(fieldId)).build();
    }

    /**
     * The first field is the key (ACID) or distribution (CLUSTER) column.
     */
    static IngestionV2.StreamSchema schema(Ingestion.IGSTableType tableType, IngestionV2.DataField... fields) {
        IngestionV2.StreamSchema.Builder builder = IngestionV2.StreamSchema.newBuilder();
        for (IngestionV2.DataField field : fields) {
            builder.addDataFields(field);
        }
        int keyId = fields[0].getType().getFieldId();
        if (tableType == Ingestion.IGSTableType.ACID) {
            builder.setPrimaryKeySpec(IngestionV2.PrimaryKeySpec.newBuilder().addFieldIds(keyId));
        } else if (tableType == Ingestion.IGSTableType.CLUSTER) {
            builder.setDistSpec(IngestionV2.DistributionSpec.newBuilder().addFieldIds(keyId).setNumBuckets(16));
        }
        return builder.build();
    }
}
