/*
 * The contract every table a stream writes to fulfils: ids, names, type, bucket count, raw meta,
 * and the full and key schemas, each both as a Schema and as a protobuf SchemaPB.
 */
package com.elveria.platform.client;

import com.elveria.platform.client.schemachange.SchemaChange;
import com.elveria.platform.common.Schema;

import cz.calvadex.MetadataEntity;
import cz.calvadex.ingestion.Ingestion;
import cz.shade.org.apache.kudu.KuduCommon;

import java.util.List;
import java.util.Map;

/**
 * A table a stream writes to: its names, type, columns and schema.
 */
public interface Table {
    long getTableId();

    String getOwner();

    String getSchemaName();

    String getTableName();

    MetadataEntity.Entity getMeta();

    Ingestion.IGSTableType getIgsTableType();

    long getBucketsNum();

    String getComment();

    Schema getSchema();

    KuduCommon.SchemaPB getSchemaPB();

    Schema getKeySchema();

    KuduCommon.SchemaPB getKeySchemaPB();

    List<String> getColumnNames();

    Map<String, Integer> getColumnNamesMap();

    /**
     * The V1 CZTable throws UnsupportedOperationException here.
     */
    void applySchemaChange(String schemaName, String tableName, Table table, List<SchemaChange> schemaChanges);
}
