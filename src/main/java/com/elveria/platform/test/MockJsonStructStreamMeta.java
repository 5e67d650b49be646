package com.elveria.platform.test;

import cz.calvadex.DataTypeCategory;
import cz.calvadex.StructTypeInfo;
import cz.calvadex.ingestion.Ingestion;
import cz.calvadex.ingestion.v2.IngestionV2;
import cz.shade.com.google.common.annotations.VisibleForTesting;

/**
 * Tables of the mock controller in a schema whose name holds "json": columns id INT32 (the key),
 * doc JSON and info STRUCT&lt;name STRING, attrs JSON&gt;. Table types as in MockStreamMeta.
 */
@VisibleForTesting
public class MockJsonStructStreamMeta {

    public static Ingestion.IGSTableType getTableType(String schemaName, String tableName) {
        return MockStreamMeta.getTableType(schemaName, tableName);
    }

    public static IngestionV2.StreamSchema getTableMeta(Ingestion.IGSTableType tableType) {
        StructTypeInfo info = StructTypeInfo.newBuilder()
                .addFields(StructTypeInfo.Field.newBuilder().setName("name")
                        .setType(MockStreamMeta.type(DataTypeCategory.STRING, true)))
                .addFields(StructTypeInfo.Field.newBuilder().setName("attrs")
                        .setType(MockStreamMeta.type(DataTypeCategory.JSON, true)))
                .build();
        return MockStreamMeta.schema(tableType,
                MockStreamMeta.field("id", 1, MockStreamMeta.type(DataTypeCategory.INT32, false)),
                MockStreamMeta.field("doc", 2, MockStreamMeta.type(DataTypeCategory.JSON, true)),
                MockStreamMeta.field("info", 3, MockStreamMeta.type(DataTypeCategory.STRUCT, true).setStructTypeInfo(info)));
    }
}
