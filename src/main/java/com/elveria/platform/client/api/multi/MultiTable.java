package com.elveria.platform.client.api.multi;

import com.elveria.platform.arrow.ArrowIGSTableMeta;
import com.elveria.platform.arrow.ArrowTable;
import com.elveria.platform.client.Table;
import com.elveria.platform.client.schemachange.SchemaChange;
import com.elveria.platform.common.Schema;

import cz.calvadex.MetadataEntity;
import cz.calvadex.ingestion.Ingestion;
import cz.shade.com.google.common.cache.Cache;
import cz.shade.com.google.common.cache.CacheBuilder;
import cz.shade.org.apache.kudu.KuduCommon;

import java.util.List;
import java.util.Map;

/**
 * The tables of a multi-table stream, each kept as an ArrowTable, at most maximumSize of them (the
 * least recently used one is dropped first). As a Table it stands for no single table, so the
 * getters of one table's name, type or columns throw UnsupportedOperationException; ask getTable
 * for the table itself.
 */
public class MultiTable implements Table {
    private final Cache<TableIdentifier, ArrowTable> tables;

    public MultiTable(int maximumSize) {
        this.tables = CacheBuilder.newBuilder().maximumSize(maximumSize).build();
    }

    public void addSchema(ArrowIGSTableMeta igsTableMeta) {
        tables.put(new TableIdentifier(igsTableMeta.getSchemaName(), igsTableMeta.getTableName()),
                new ArrowTable(igsTableMeta));
    }

    public void removeTableSchema(String schemaName, String tableName) {
        tables.invalidate(new TableIdentifier(schemaName, tableName));
    }

    /**
     * @return the table, or null when it was never added, removed, or dropped from the cache.
     */
    public ArrowTable getTable(String schemaName, String tableName) {
        return tables.getIfPresent(new TableIdentifier(schemaName, tableName));
    }

    @Override
    public void applySchemaChange(String schemaName, String tableName, Table table, List<SchemaChange> schemaChanges) {
        ArrowTable arrowTable = getTable(schemaName, tableName);
        if (arrowTable == null) {
            throw new IllegalArgumentException(String.format("multi table has no table %s.%s", schemaName, tableName));
        }
        arrowTable.applySchemaChange(schemaName, tableName, arrowTable, schemaChanges);
    }

    private static UnsupportedOperationException notOneTable() {
        return new UnsupportedOperationException("a multi table is not one table; use getTable(schema, table).");
    }

    @Override
    public long getTableId() {
        throw notOneTable();
    }

    @Override
    public String getOwner() {
        throw notOneTable();
    }

    @Override
    public String getSchemaName() {
        throw notOneTable();
    }

    @Override
    public String getTableName() {
        throw notOneTable();
    }

    @Override
    public MetadataEntity.Entity getMeta() {
        throw notOneTable();
    }

    @Override
    public Ingestion.IGSTableType getIgsTableType() {
        throw notOneTable();
    }

    @Override
    public long getBucketsNum() {
        throw notOneTable();
    }

    @Override
    public String getComment() {
        throw notOneTable();
    }

    @Override
    public Schema getSchema() {
        throw notOneTable();
    }

    @Override
    public KuduCommon.SchemaPB getSchemaPB() {
        throw notOneTable();
    }

    @Override
    public Schema getKeySchema() {
        throw notOneTable();
    }

    @Override
    public KuduCommon.SchemaPB getKeySchemaPB() {
        throw notOneTable();
    }

    @Override
    public List<String> getColumnNames() {
        throw notOneTable();
    }

    @Override
    public Map<String, Integer> getColumnNamesMap() {
        throw notOneTable();
    }
}
