package com.elveria.platform.test;

import cz.calvadex.ingestion.v2.IngestionV2;
import cz.shade.com.google.common.annotations.VisibleForTesting;

import java.io.File;

/**
 * Bulk-load streams of the mock controller, one per table. A table whose name holds "join" has a
 * stream that can only be joined, one whose name holds "closed" none that can be used, any other
 * one that can be created. Files are staged in a local directory under java.io.tmpdir.
 */
@VisibleForTesting
public class MockBulkLoadStream {

    public enum StreamStatus {
        CREATE_ABLE,
        JOIN_ABLE,
        CLOSED
    }

    public static StreamStatus getStreamStatus(IngestionV2.TableIdentifier identifier) {
        if (identifier.getTableName().contains("join")) {
            return StreamStatus.JOIN_ABLE;
        }
        return identifier.getTableName().contains("closed") ? StreamStatus.CLOSED : StreamStatus.CREATE_ABLE;
    }

    public static IngestionV2.BulkLoadStreamInfo getStreamInfo(IngestionV2.TableIdentifier identifier,
                                                               IngestionV2.BulkLoadStreamOperation operation) {
        return IngestionV2.BulkLoadStreamInfo.newBuilder()
                .setStreamId("bulkload_" + identifier.getSchemaName() + "_" + identifier.getTableName())
                .setIdentifier(identifier)
                .setOperation(operation)
                .setState(IngestionV2.BulkLoadStreamState.BL_CREATED)
                .setStreamSchema(MockStreamMeta.getTableMeta(
                        MockStreamMeta.getTableType(identifier.getSchemaName(), identifier.getTableName())))
                .build();
    }

    /**
     * The local staging directory needs no proxy, so isProxy changes nothing here. Limits are left
     * at 0, the client defaults.
     */
    public static IngestionV2.BulkLoadStreamWriterConfig getWriteConfig(IngestionV2.TableIdentifier identifier,
                                                                        boolean isProxy) {
        File dir = new File(System.getProperty("java.io.tmpdir"),
                "elveria-bulkload/" + identifier.getSchemaName() + "/" + identifier.getTableName());
        return IngestionV2.BulkLoadStreamWriterConfig.newBuilder()
                .setStagingPath(IngestionV2.StagingPath.newBuilder()
                        .setPath(dir.toURI().toString())
                        .setScheme("file"))
                .setFileFormat(IngestionV2.FileFormat.PARQUET)
                .build();
    }
}
