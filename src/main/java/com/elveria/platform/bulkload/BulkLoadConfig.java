/*
 * Wraps the server's bulk load writer config and supplies defaults wherever a limit is zero or
 * negative. Row and byte caps per file fall back to fixed constants, and string, binary and JSON
 * size caps fall back to Long.MAX_VALUE.
 */
package com.elveria.platform.bulkload;

import cz.calvadex.ingestion.v2.IngestionV2;

public class BulkLoadConfig {
    /**
     * 64 * 1024 * 1024 is 67,108,864 rows. The size default below is 268,435,456 bytes (256 MiB),
     * and both products stay within int range before widening to long.
     */
    private static final long MAX_NUM_ROWS_PER_FILE = 64 * 1024 * 1024;
    private static final long MAX_FILE_SIZE_IN_BYTES_PER_FILE = 256 * 1024 * 1024;

    private final IngestionV2.BulkLoadStreamWriterConfig config;

    public BulkLoadConfig(IngestionV2.BulkLoadStreamWriterConfig config) {
        this.config = config;
    }

    public StagingConfig getStagingConfig() {
        return ProtoUtils.fromProtoV2(config.getStagingPath());
    }

    public FileFormatType getFileFormat() {
        return ProtoUtils.fromProto(config.getFileFormat());
    }

    public long getMaxNumRowsPerFile() {
        return config.getMaxNumRowsPerFile() > 0 ? config.getMaxNumRowsPerFile() : MAX_NUM_ROWS_PER_FILE;
    }

    public long getMaxFileSizeInBytesPerFile() {
        return config.getMaxSizeInBytesPerFile() > 0 ? config.getMaxSizeInBytesPerFile() : MAX_FILE_SIZE_IN_BYTES_PER_FILE;
    }

    public long getMaxStringBytes() {
        // A configured value of 0 or less turns into Long.MAX_VALUE, so the cap never applies.
        return config.getMaxStringBytes() > 0 ? config.getMaxStringBytes() : Long.MAX_VALUE;
    }

    public long getMaxBinaryBytes() {
        return config.getMaxBinaryBytes() > 0 ? config.getMaxBinaryBytes() : Long.MAX_VALUE;
    }

    public long getMaxJsonBytes() {
        return config.getMaxJsonBytes() > 0 ? config.getMaxJsonBytes() : Long.MAX_VALUE;
    }
}
