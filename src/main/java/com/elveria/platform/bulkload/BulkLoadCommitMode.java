package com.elveria.platform.bulkload;

/**
 * How a bulk-load stream ends: its staged files are loaded, or dropped.
 */
public enum BulkLoadCommitMode {
    COMMIT_STREAM,
    ABORT_STREAM
}
