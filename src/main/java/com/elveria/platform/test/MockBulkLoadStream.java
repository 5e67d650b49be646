package com.elveria.platform.test;

import cz.calvadex.DataTypeCategory;
import cz.calvadex.DecimalTypeInfo;
import cz.calvadex.TimestampInfo;
import cz.calvadex.TimestampUnit;
import cz.calvadex.ingestion.Ingestion;
import cz.calvadex.ingestion.v2.IngestionV2;
import cz.shade.com.google.common.annotations.VisibleForTesting;

import java.io.File;

/**
 * Bulk-load streams of the mock controller, one per table. A table whose name holds "join" has a
 * stream that can only be joined, one whose name holds "closed" none that can be used, any other
 * one that can be created. Streams have the table's stream schema as MockStreamMeta gives it,
 * except in a schema whose name holds "types", where a table has one column of each common type.
 * Files are staged in the object store at the endpoint of the system property
 * {@value #STAGING_ENDPOINT} (scheme oss, e.g. the object-store stand-in), or in a local directory
 * under java.io.tmpdir when it is unset; the system property {@value #MAX_ROWS_PER_FILE} limits the
 * rows per file (0, the client default, when unset).
 */
@VisibleForTesting
public class MockBulkLoadStream {

    public static final String STAGING_ENDPOINT = "elveria.mock.bulkload.endpoint";
    public static final String MAX_ROWS_PER_FILE = "elveria.mock.bulkload.max.rows.per.file";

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
        Ingestion.IGSTableType tableType = MockStreamMeta.getTableType(identifier.getSchemaName(), identifier.getTableName());
        return IngestionV2.BulkLoadStreamInfo.newBuilder()
                .setStreamId("bulkload_" + identifier.getSchemaName() + "_" + identifier.getTableName())
                .setIdentifier(identifier)
                .setOperation(operation)
                .setState(IngestionV2.BulkLoadStreamState.BL_CREATED)
                .setStreamSchema(identifier.getSchemaName().contains("types") ? typesTableMeta(tableType)
                        : MockStreamMeta.getTableMeta(tableType))
                .build();
    }

    /**
     * Columns id INT64 (the key), i INT32, f FLOAT64, dec DECIMAL(10,2), b BOOLEAN, s STRING,
     * d DATE, ts TIMESTAMP_LTZ (microseconds) and bin BINARY.
     */
    private static IngestionV2.StreamSchema typesTableMeta(Ingestion.IGSTableType tableType) {
        return MockStreamMeta.schema(tableType,
                MockStreamMeta.field("id", 1, MockStreamMeta.type(DataTypeCategory.INT64, false)),
                MockStreamMeta.field("i", 2, MockStreamMeta.type(DataTypeCategory.INT32, true)),
                MockStreamMeta.field("f", 3, MockStreamMeta.type(DataTypeCategory.FLOAT64, true)),
                MockStreamMeta.field("dec", 4, MockStreamMeta.type(DataTypeCategory.DECIMAL, true)
                        .setDecimalTypeInfo(DecimalTypeInfo.newBuilder().setPrecision(10).setScale(2))),
                MockStreamMeta.field("b", 5, MockStreamMeta.type(DataTypeCategory.BOOLEAN, true)),
                MockStreamMeta.field("s", 6, MockStreamMeta.type(DataTypeCategory.STRING, true)),
                MockStreamMeta.field("d", 7, MockStreamMeta.type(DataTypeCategory.DATE, true)),
                MockStreamMeta.field("ts", 8, MockStreamMeta.type(DataTypeCategory.TIMESTAMP_LTZ, true)
                        .setTimestampInfo(TimestampInfo.newBuilder().setTsUnit(TimestampUnit.MICROSECONDS))),
                MockStreamMeta.field("bin", 9, MockStreamMeta.type(DataTypeCategory.BINARY, true)));
    }

    /**
     * The store at the configured endpoint is reached directly, so isProxy changes nothing here.
     * The store takes any credentials.
     */
    public static IngestionV2.BulkLoadStreamWriterConfig getWriteConfig(IngestionV2.TableIdentifier identifier,
                                                                        boolean isProxy) {
        String dir = identifier.getSchemaName() + "/" + identifier.getTableName() + "/";
        String endpoint = System.getProperty(STAGING_ENDPOINT);
        IngestionV2.StagingPath.Builder staging = endpoint == null
                ? IngestionV2.StagingPath.newBuilder().setScheme("file")
                .setPath(new File(System.getProperty("java.io.tmpdir"), "elveria-bulkload/" + dir).toURI().toString())
                : IngestionV2.StagingPath.newBuilder().setScheme("oss").setPath("oss://elveria-staging/" + dir)
                .setEndpoint(endpoint).setStsAkId("ak").setStsAkSecret("sk").setStsToken("token");
        return IngestionV2.BulkLoadStreamWriterConfig.newBuilder()
                .setStagingPath(staging)
                .setFileFormat(IngestionV2.FileFormat.PARQUET)
                .setMaxNumRowsPerFile(Long.getLong(MAX_ROWS_PER_FILE, 0L))
                .build();
    }
}
