package com.elveria.platform.client.api;

/**
 * What a bulk load does to the table when it is committed.
 */
public enum BulkLoadOperation {
    APPEND,
    OVERWRITE,
    UPSERT
}
