/*
 * Holds the metadata of one V1 table: the instance id, the schema and table names, the metadata
 * entity and the table type. All values are set in the constructor and the getters return them
 * unchanged.
 */
package com.elveria.platform.common;

import cz.calvadex.MetadataEntity;
import cz.calvadex.ingestion.Ingestion;

/**
 * Table metadata of a V1 stream, as the controller's GetTableMeta returns it.
 */
public class IGSTableMeta {
    private final long instanceId;
    private final String schemaName;
    private final String tableName;
    private final MetadataEntity.Entity tableMeta;
    private final Ingestion.IGSTableType tableType;

    /**
     * The arguments are stored without checks, so a null argument comes back from its getter as
     * null.
     */
    public IGSTableMeta(long instanceId, String schemaName, String tableName,
                        MetadataEntity.Entity tableMeta, Ingestion.IGSTableType tableType) {
        this.instanceId = instanceId;
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.tableMeta = tableMeta;
        this.tableType = tableType;
    }

    public long getInstanceId() {
        return instanceId;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public MetadataEntity.Entity getTableMeta() {
        return tableMeta;
    }

    public Ingestion.IGSTableType getTableType() {
        return tableType;
    }
}
