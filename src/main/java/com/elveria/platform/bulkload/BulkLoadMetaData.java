/*
 * Wraps the protocol's bulk-load stream info and turns its fields into client types. Operation and
 * state go through ProtoUtils, and the partition spec becomes an Optional. The stream schema, when
 * present, becomes an ArrowTable built once in the constructor. Every other getter reads the
 * wrapped message on each call, so the object is a thin view over one immutable protobuf message.
 */
package com.elveria.platform.bulkload;

import com.elveria.platform.arrow.ArrowIGSTableMeta;
import com.elveria.platform.arrow.ArrowTable;
import com.elveria.platform.client.api.BulkLoadOperation;
import com.elveria.platform.client.api.BulkLoadState;

import cz.calvadex.ingestion.v2.IngestionV2;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A bulk-load stream as the controller describes it. The table is present only when the stream
 * info carries the stream schema (it was asked for with its table meta).
 */
public class BulkLoadMetaData {
    private final IngestionV2.BulkLoadStreamInfo info;
    private final ArrowTable arrowTable;

    public BulkLoadMetaData(IngestionV2.BulkLoadStreamInfo info) {
        this.info = info;
        IngestionV2.TableIdentifier ident = info.getIdentifier();
        // Null when there is no stream schema; the table identifier supplies the instance, schema
        // and table names that the table meta needs.
        this.arrowTable = info.hasStreamSchema()
                ? new ArrowTable(new ArrowIGSTableMeta(ident.getInstanceId(), ident.getSchemaName(),
                ident.getTableName(), info.getStreamSchema()))
                : null;
    }

    public String getStreamId() {
        return info.getStreamId();
    }

    public BulkLoadOperation getOperation() {
        // The protocol name loses its three-character prefix, so a value named BL_X maps to the
        // client constant X.
        return ProtoUtils.fromProtoV2(info.getOperation());
    }

    public BulkLoadState getState() {
        return ProtoUtils.fromProtoV2(info.getState());
    }

    public String getSqlErrorMsg() {
        return info.getSqlErrorMsg();
    }

    public ArrowTable getArrowTable() {
        return arrowTable;
    }

    /**
     * Empty when the stream has no partition spec.
     */
    public Optional<String> getPartitionSpecs() {
        // Protobuf gives an empty string for an unset spec, so emptiness decides here, not null; a
        // blank but non-empty spec is still returned.
        return info.getPartitionSpec().isEmpty() ? Optional.empty() : Optional.of(info.getPartitionSpec());
    }

    public List<String> getRecordKeys() {
        return info.getRecordKeysList();
    }

    public long getInstanceId() {
        return info.getIdentifier().getInstanceId();
    }

    public String getWorkspace() {
        return info.getIdentifier().getWorkspace();
    }

    public String getSchemaName() {
        return info.getIdentifier().getSchemaName();
    }

    public String getTableName() {
        return info.getIdentifier().getTableName();
    }

    public boolean preferInternalEndpoint() {
        return info.getPreferInternalEndpoint();
    }

    public Map<String, String> getEncryptionOptions() {
        return info.getEncryptionOptionsMap();
    }
}
