/*
 * Answers the Table interface for a V1 table from the IGSTableMeta it is given. The constructor
 * builds the full schema once from the entity with the key and sort name lists, then derives the
 * key schema from it. The getters return those two objects unchanged. Id, bucket count, names and
 * type are read from the meta on each call. Owner and comment are always null, and schema changes
 * throw.
 */
package com.elveria.platform.client;

import com.elveria.platform.client.schemachange.SchemaChange;
import com.elveria.platform.common.IGSTableMeta;
import com.elveria.platform.common.Schema;

import cz.calvadex.MetadataEntity;
import cz.calvadex.TableMeta;
import cz.calvadex.ingestion.Ingestion;
import cz.shade.org.apache.kudu.KuduCommon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A V1 table, from the table meta the controller returned: its columns become a Kudu-style schema,
 * with the key and sort columns and the bucket count the meta names.
 */
public class CZTable implements Table {
    private final IGSTableMeta igsTableMeta;
    private final Schema schema;
    private final Schema keySchema;

    public CZTable(IGSTableMeta igsTableMeta) {
        this.igsTableMeta = igsTableMeta;
        TableMeta meta = igsTableMeta.getTableMeta().getTable();
        // The key and sort names come from the nested TableMeta, while fromMeta also gets the
        // whole entity; the result is computed once and kept.
        this.schema = Schema.fromMeta(igsTableMeta.getTableMeta(), meta.getKeyNamesList(), meta.getSortNamesList());
        // Derived from the full schema, so it has to follow the line above.
        this.keySchema = schema.getKeySchema();
    }

    @Override
    public long getTableId() {
        return igsTableMeta.getTableMeta().getTable().getTableId();
    }

    @Override
    public String getOwner() {
        // A V1 table carries no owner here, so this is always null; getComment below does the
        // same.
        return null;
    }

    @Override
    public String getSchemaName() {
        return igsTableMeta.getSchemaName();
    }

    @Override
    public String getTableName() {
        return igsTableMeta.getTableName();
    }

    @Override
    public MetadataEntity.Entity getMeta() {
        return igsTableMeta.getTableMeta();
    }

    @Override
    public Ingestion.IGSTableType getIgsTableType() {
        return igsTableMeta.getTableType();
    }

    @Override
    public long getBucketsNum() {
        return igsTableMeta.getTableMeta().getTable().getBucketsCount();
    }

    @Override
    public String getComment() {
        return null;
    }

    @Override
    public Schema getSchema() {
        return schema;
    }

    @Override
    public KuduCommon.SchemaPB getSchemaPB() {
        return schema.getSchemaPB();
    }

    @Override
    public Schema getKeySchema() {
        return keySchema;
    }

    @Override
    public KuduCommon.SchemaPB getKeySchemaPB() {
        return keySchema.getSchemaPB();
    }

    @Override
    public List<String> getColumnNames() {
        // Returns a fresh list built from the map's key set, so changing it does not touch the
        // schema; the order is the map's iteration order.
        return new ArrayList<>(schema.getColumnIndexMap().keySet());
    }

    @Override
    public Map<String, Integer> getColumnNamesMap() {
        return schema.getColumnIndexMap();
    }

    /**
     * Schema changes apply to V2 (Arrow) tables only.
     */
    @Override
    public void applySchemaChange(String schemaName, String tableName, Table table, List<SchemaChange> schemaChanges) {
        // Always throws, whatever the arguments.
        throw new UnsupportedOperationException("schema change is not supported on a V1 table.");
    }
}
