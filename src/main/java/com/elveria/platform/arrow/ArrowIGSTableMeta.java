package com.elveria.platform.arrow;

import cz.calvadex.ingestion.Ingestion;
import cz.calvadex.ingestion.v2.IngestionV2;

/**
 * What the controller tells about a V2 stream's table: its stream schema and whether writes must be
 * committed.
 */
public class ArrowIGSTableMeta {
    private final long instanceId;
    private final String schemaName;
    private final String tableName;
    private final IngestionV2.StreamSchema tableMeta;
    private boolean requireCommit;

    public ArrowIGSTableMeta(long instanceId, String schemaName, String tableName, IngestionV2.StreamSchema tableMeta) {
        this.instanceId = instanceId;
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.tableMeta = tableMeta;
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

    public IngestionV2.StreamSchema getTableMeta() {
        return tableMeta;
    }

    public boolean isRequireCommit() {
        return requireCommit;
    }

    public void setRequireCommit(boolean requireCommit) {
        this.requireCommit = requireCommit;
    }

    /**
     * The stream schema carries no table type; its specs give it: a primary key makes an ACID
     * table, otherwise a distribution spec a CLUSTER table, otherwise it is NORMAL. Stream schemas
     * served for a table type (the mock controller's) must follow the same rule.
     */
    public Ingestion.IGSTableType getTableType() {
        if (tableMeta.hasPrimaryKeySpec()) {
            return Ingestion.IGSTableType.ACID;
        }
        return tableMeta.hasDistSpec() ? Ingestion.IGSTableType.CLUSTER : Ingestion.IGSTableType.NORMAL;
    }
}
