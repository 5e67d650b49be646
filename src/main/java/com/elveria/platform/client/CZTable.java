package com.elveria.platform.client;

import com.elveria.platform.client.schemachange.SchemaChange;
import com.elveria.platform.common.IGSTableMeta;
import com.elveria.platform.common.Schema;

import cz.calvadex.DataType;
import cz.calvadex.FieldSchema;
import cz.calvadex.MetadataEntity;
import cz.calvadex.ingestion.Ingestion;
import cz.shade.org.apache.kudu.KuduCommon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A V1 table, from the table meta the controller returned: its columns become a Kudu-style schema.
 * The V1 table meta names no key, sort or bucket columns, so those stay empty.
 */
public class CZTable implements Table {
    private final IGSTableMeta igsTableMeta;
    private final Schema schema;
    private final Schema keySchema;

    public CZTable(IGSTableMeta igsTableMeta) {
        this.igsTableMeta = igsTableMeta;
        List<KuduCommon.ColumnSchemaPB> columns = new ArrayList<>();
        for (FieldSchema field : igsTableMeta.getTableMeta().getTable().getTableSchema().getFieldsList()) {
            columns.add(toColumn(field));
        }
        this.schema = new Schema(columns, Collections.emptyList());
        this.keySchema = new Schema(columns.stream().filter(KuduCommon.ColumnSchemaPB::getIsKey).collect(Collectors.toList()),
                Collections.emptyList());
    }

    private static KuduCommon.ColumnSchemaPB toColumn(FieldSchema field) {
        DataType type = field.getType();
        KuduCommon.ColumnSchemaPB.Builder column = KuduCommon.ColumnSchemaPB.newBuilder()
                .setName(field.getName()).setIsNullable(type.getNullable());
        switch (type.getCategory()) {
            case INT8: return column.setType(KuduCommon.DataType.INT8).build();
            case INT16: return column.setType(KuduCommon.DataType.INT16).build();
            case INT32: return column.setType(KuduCommon.DataType.INT32).build();
            case INT64: return column.setType(KuduCommon.DataType.INT64).build();
            case FLOAT32: return column.setType(KuduCommon.DataType.FLOAT).build();
            case FLOAT64: return column.setType(KuduCommon.DataType.DOUBLE).build();
            case BOOLEAN: return column.setType(KuduCommon.DataType.BOOL).build();
            case DATE: return column.setType(KuduCommon.DataType.DATE).build();
            case TIMESTAMP_LTZ:
            case TIMESTAMP_NTZ: return column.setType(KuduCommon.DataType.UNIXTIME_MICROS).build();
            case BINARY: return column.setType(KuduCommon.DataType.BINARY).build();
            case STRING:
            case JSON: return column.setType(KuduCommon.DataType.STRING).build();
            case VARCHAR: return column.setType(KuduCommon.DataType.VARCHAR).setTypeAttributes(KuduCommon.ColumnTypeAttributesPB
                    .newBuilder().setLength((int) type.getVarCharTypeInfo().getLength())).build();
            case CHAR: return column.setType(KuduCommon.DataType.VARCHAR).setTypeAttributes(KuduCommon.ColumnTypeAttributesPB
                    .newBuilder().setLength((int) type.getCharTypeInfo().getLength())).build();
            case DECIMAL:
                int precision = (int) type.getDecimalTypeInfo().getPrecision();
                return column.setType(precision <= 9 ? KuduCommon.DataType.DECIMAL32
                                : precision <= 18 ? KuduCommon.DataType.DECIMAL64 : KuduCommon.DataType.DECIMAL128)
                        .setTypeAttributes(KuduCommon.ColumnTypeAttributesPB.newBuilder().setPrecision(precision)
                                .setScale((int) type.getDecimalTypeInfo().getScale())).build();
            default:
                throw new IllegalArgumentException(String.format("V1 table column %s has unsupported type %s",
                        field.getName(), type.getCategory()));
        }
    }

    @Override
    public long getTableId() {
        return igsTableMeta.getTableMeta().getTable().getTableId();
    }

    @Override
    public String getOwner() {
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
        return 0;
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
        return KuduCommon.SchemaPB.newBuilder().addAllColumns(schema.getColumns()).build();
    }

    @Override
    public Schema getKeySchema() {
        return keySchema;
    }

    @Override
    public KuduCommon.SchemaPB getKeySchemaPB() {
        return KuduCommon.SchemaPB.newBuilder().addAllColumns(keySchema.getColumns()).build();
    }

    @Override
    public List<String> getColumnNames() {
        return schema.getColumns().stream().map(KuduCommon.ColumnSchemaPB::getName).collect(Collectors.toList());
    }

    @Override
    public Map<String, Integer> getColumnNamesMap() {
        Map<String, Integer> map = new LinkedHashMap<>();
        for (String name : getColumnNames()) {
            map.put(name, map.size());
        }
        return map;
    }

    /**
     * Schema changes apply to V2 (Arrow) tables only.
     */
    @Override
    public void applySchemaChange(String schemaName, String tableName, Table table, List<SchemaChange> schemaChanges) {
        throw new UnsupportedOperationException("schema change is not supported on a V1 table.");
    }
}
