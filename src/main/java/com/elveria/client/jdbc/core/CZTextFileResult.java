/*
 * Feeds CZResult its text one file at a time. Each nextChunk call reads the next result file
 * through CZArrowFileResult.readFile and decodes the whole file as UTF-8. fileIndex is the only
 * cursor, so each location is read once, in order, and a null answer ends the result.
 */
package com.elveria.client.jdbc.core;

import com.elveria.client.jdbc.arrow.CZArrowFileResult;

import cz.calvadex.coordinator.CoordinatorServiceOuterClass.JobResultLocation;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.List;

/**
 * Text result whose files lie in object storage, read in location order as CZArrowFileResult
 * reads its files. Each file is one chunk of UTF-8 text. The default format is TEXT.
 */
public class CZTextFileResult extends CZResult {
    private final JobResultLocation location;
    private final boolean useInternalOssEndpoint;
    private final boolean useObjectStoreHttps;
    /**
     * Position of the next location to read. It only moves forward, so a result can be walked
     * through once.
     */
    private int fileIndex = 0;

    public CZTextFileResult(JobResultLocation location, List<CZColumnMetaData> columnMetaDatas,
                            boolean useInternalOssEndpoint, int maxRowSize, boolean useObjectStoreHttps) {
        // Delegates to the full constructor with the TEXT format.
        this(location, columnMetaDatas, useInternalOssEndpoint, maxRowSize, CZLazySimpleSerDe.FileFormat.TEXT,
            useObjectStoreHttps);
    }

    public CZTextFileResult(JobResultLocation location, List<CZColumnMetaData> columnMetaDatas,
                            boolean useInternalOssEndpoint, int maxRowSize, CZLazySimpleSerDe.FileFormat format,
                            boolean useObjectStoreHttps) {
        super(columnMetaDatas, maxRowSize, format);
        this.location = location;
        this.useInternalOssEndpoint = useInternalOssEndpoint;
        this.useObjectStoreHttps = useObjectStoreHttps;
    }

    @Override
    protected String nextChunk() throws SQLException {
        // A null chunk marks the end of the result. With three locations, calls one to three read
        // files 0, 1 and 2, and the fourth call returns null. With no locations, the first call
        // already returns null.
        if (fileIndex >= location.getLocationCount()) {
            return null;
        }
        // The post-increment passes the current index and moves past it before the read runs, so a
        // read that throws still advances to the next file.
        byte[] file = CZArrowFileResult.readFile(location, fileIndex++, useInternalOssEndpoint, useObjectStoreHttps);
        // Each file is decoded on its own, so a chunk always holds exactly one file's text.
        return new String(file, StandardCharsets.UTF_8);
    }
}
