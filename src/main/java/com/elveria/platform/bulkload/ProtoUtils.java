/*
 * Maps bulk-load enums between client and protocol by constant name, and wraps a staging path in a
 * StagingConfig.
 */
package com.elveria.platform.bulkload;

import com.elveria.platform.client.api.BulkLoadOperation;
import com.elveria.platform.client.api.BulkLoadState;

import cz.calvadex.ingestion.v2.IngestionV2;

/**
 * Conversions between the bulk-load enums and messages and their protocol forms. The protocol
 * names of operations and states carry a "BL_" prefix.
 */
public class ProtoUtils {
    private static final String PREFIX = "BL_";

    public static IngestionV2.BulkLoadStreamOperation toProtoV2(BulkLoadOperation operation) {
        // Prepends BL_ to the client name, so the protocol enum must declare a matching BL_
        // constant or valueOf throws IllegalArgumentException.
        return IngestionV2.BulkLoadStreamOperation.valueOf(PREFIX + operation.name());
    }

    public static BulkLoadOperation fromProtoV2(IngestionV2.BulkLoadStreamOperation operation) {
        // Drops the first PREFIX.length() characters, three here, without checking that they are
        // BL_.
        return BulkLoadOperation.valueOf(operation.name().substring(PREFIX.length()));
    }

    public static BulkLoadState fromProtoV2(IngestionV2.BulkLoadStreamState state) {
        return BulkLoadState.valueOf(state.name().substring(PREFIX.length()));
    }

    public static IngestionV2.CommitBulkLoadStreamRequest.CommitMode toProtoV2(BulkLoadCommitMode mode) {
        // Commit modes carry no prefix: COMMIT_STREAM and ABORT_STREAM must match the protocol
        // names exactly.
        return IngestionV2.CommitBulkLoadStreamRequest.CommitMode.valueOf(mode.name());
    }

    public static StagingConfig fromProtoV2(IngestionV2.StagingPath stagingPath) {
        return new StagingConfig(stagingPath);
    }

    static FileFormatType fromProto(IngestionV2.FileFormat fileFormat) {
        return FileFormatType.valueOf(fileFormat.name());
    }
}
