package com.elveria.platform.test;

import cz.calvadex.DataType;
import cz.calvadex.DataTypeCategory;
import cz.calvadex.ingestion.Ingestion;
import cz.calvadex.ingestion.v2.IngestionV2;
import cz.shade.com.google.common.annotations.VisibleForTesting;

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
