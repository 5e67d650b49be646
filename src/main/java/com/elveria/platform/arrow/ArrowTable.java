/*
 * Wraps the metadata of an Arrow-based ingestion table. It copies the schema name, table name,
 * table type and commit requirement from an ArrowIGSTableMeta at construction, and derives an
 * ArrowSchema from the stream schema's data fields. The stream schema in meta is the source that
 * other views are built from: getMeta and getColumnNamesMap rebuild theirs from it on every call,
 * while getColumnNames reads the derived arrowSchema. applySchemaChange replaces both volatile
 * fields under the object lock, so a reader without the lock may briefly see the new meta beside
 * the old arrowSchema. The Kudu-style schema accessors throw UnsupportedOperationException.
 */
package com.elveria.platform.arrow;

import com.elveria.platform.client.Table;
import com.elveria.platform.client.schemachange.Factory;
import com.elveria.platform.client.schemachange.SchemaChange;
import com.elveria.platform.common.Schema;

import cz.calvadex.FieldSchema;
import cz.calvadex.MetadataEntity;
import cz.calvadex.TableMeta;
import cz.calvadex.TableSchema;
import cz.calvadex.ingestion.Ingestion;
import cz.calvadex.ingestion.v2.IngestionV2;
import cz.shade.com.google.common.base.Preconditions;
import cz.shade.org.apache.arrow.vector.types.pojo.Field;
import cz.shade.org.apache.commons.lang3.StringUtils;
import cz.shade.org.apache.kudu.KuduCommon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArrowTable implements Table {
    private static final Logger LOG = LoggerFactory.getLogger(ArrowTable.class);

    /**
     * Starts at -1 and is not assigned in this class; getMeta copies whatever value it holds into
     * the TableMeta it builds.
     */
    long tableId = -1L;
    /**
     * Not assigned in this class, so getOwner returns null unless code in this package sets it.
     */
    String owner;
    /**
     * Replaced as a whole by applySchemaChange; volatile lets readers that skip the lock see the
     * latest instance.
     */
    volatile IngestionV2.StreamSchema meta;
    Ingestion.IGSTableType igsTableType;
    String schemaName;
    String tblName;
    /**
     * Stays 0 for NORMAL tables, and also when reading the distribution spec fails.
     */
    long bucketsNum;
    String comment;
    boolean requireCommit;

    /**
     * Derived from meta; the constructor and applySchemaChange rebuild it every time meta is set.
     */
    volatile ArrowSchema arrowSchema;

    public ArrowTable(ArrowIGSTableMeta igsTableMeta) {
        this.schemaName = igsTableMeta.getSchemaName();
        this.tblName = igsTableMeta.getTableName();
        this.meta = igsTableMeta.getTableMeta();
        this.igsTableType = igsTableMeta.getTableType();
        this.requireCommit = igsTableMeta.isRequireCommit();
        // Must run after meta and igsTableType are assigned, because it reads both.
        initNumberOfBuckets();
        this.arrowSchema = ArrowSchemaConvert.convertToExternalSchema(this.meta, this.meta.getDataFieldsList());
    }

    private void initNumberOfBuckets() {
        try {
            // Any Throwable from reading the distribution spec is only logged, which leaves
            // bucketsNum at 0.
            if (this.igsTableType != Ingestion.IGSTableType.NORMAL) {
                /* NORMAL table has no bucketsNum*/
                this.bucketsNum = this.meta.getDistSpec().getNumBuckets();
            }
        } catch (Throwable t) {
            LOG.warn("there is no bucketsNum in table meta");
        }
    }

    @Override
    public long getTableId() {
        return this.tableId;
    }

    @Override
    public String getOwner() {
        return this.owner;
    }

    @Override
    public String getSchemaName() {
        return this.schemaName;
    }

    @Override
    public String getTableName() {
        return this.tblName;
    }

    public ArrowSchema getArrowSchema() {
        return this.arrowSchema;
    }

    @Override
    public MetadataEntity.Entity getMeta() {
        // Rebuilt on every call from the current meta, carrying only each field's name and type,
        // in data-field order.
        List<FieldSchema> fieldSchemaList = new ArrayList<>();
        for (IngestionV2.DataField dataField : this.meta.getDataFieldsList()) {
            fieldSchemaList.add(
                    FieldSchema.newBuilder()
                            .setName(dataField.getName())
                            .setType(dataField.getType())
                            .build()
            );
        }
        TableSchema tableSchema = TableSchema.newBuilder()
                .addAllFields(fieldSchemaList)
                .build();

        TableMeta tableMeta = TableMeta.newBuilder()
                .setTableId(this.tableId)
                .setTableSchema(tableSchema)
                .build();
        return MetadataEntity.Entity.newBuilder()
                .setTable(tableMeta)
                .build();
    }

    @Override
    public Ingestion.IGSTableType getIgsTableType() {
        return this.igsTableType;
    }

    @Override
    public long getBucketsNum() {
        return this.bucketsNum;
    }

    @Override
    public String getComment() {
        /* arrow table not have comment. */
        return null;
    }

    @Override
    public Schema getSchema() {
        throw new UnsupportedOperationException();
    }

    @Override
    public KuduCommon.SchemaPB getSchemaPB() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Schema getKeySchema() {
        throw new UnsupportedOperationException();
    }

    @Override
    public KuduCommon.SchemaPB getKeySchemaPB() {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<String> getColumnNames() {
        // Column order follows the derived arrowSchema, not meta directly.
        return arrowSchema.getColumns().stream().map(Field::getName).collect(Collectors.toList());
    }

    @Override
    public Map<String, Integer> getColumnNamesMap() {
        Map<String, Integer> map = new LinkedHashMap<>();
        // Each name maps to its position in the data-field list; with a duplicate name the later
        // index wins, so fields a, b, a give {a=2, b=1}.
        List<IngestionV2.DataField> fieldSchemas = this.meta.getDataFieldsList();
        for (int i = 0; i < fieldSchemas.size(); i++) {
            map.put(fieldSchemas.get(i).getName(), i);
        }
        return map;
    }

    public IngestionV2.StreamSchema getStreamSchema() {
        return this.meta;
    }

    public boolean isRequireCommit() {
        return requireCommit;
    }

    @Override
    public void applySchemaChange(String schemaName, String tableName, Table table, List<SchemaChange> schemaChanges) {
        // Only a change aimed at this very instance is accepted: names are compared null-safely
        // and table by identity, and any mismatch throws IllegalArgumentException.
        Preconditions.checkArgument(StringUtils.equals(schemaName, this.schemaName) && StringUtils.equals(tableName, this.tblName) && table == this, "arrowTable applySchemaChange not on itself.");
        synchronized (this) {
            // Built under the lock, so a change applied meanwhile by another thread is kept.
            IngestionV2.StreamSchema.Builder streamSchemaBuilder = this.meta.toBuilder();
            for (SchemaChange schemaChange : schemaChanges) {
                // A factory is chosen for each change, and the changes are applied in list order
                // to the same builder.
                Factory factory = Factory.Builder.build(schemaChange);
                try {
                    streamSchemaBuilder = factory.applySchemaChange(schemaName, tableName, schemaChange, streamSchemaBuilder);
                } catch (IOException ioe) {
                    // meta is assigned only after the loop, so a failure here leaves both meta and
                    // arrowSchema unchanged.
                    throw new RuntimeException(ioe);
                }
            }
            // update table meta
            this.meta = streamSchemaBuilder.build();
            // Rebuilt from the new meta so that column names follow the change.
            this.arrowSchema = ArrowSchemaConvert.convertToExternalSchema(this.meta, this.meta.getDataFieldsList());
        }
    }
}
