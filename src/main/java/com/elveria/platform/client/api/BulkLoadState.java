package com.elveria.platform.client.api;

/**
 * Server-side state of a bulk-load stream; writers can be opened only while it is CREATED.
 */
public enum BulkLoadState {
    CREATED,
    SEALED,
    COMMIT_SUBMITTED,
    COMMIT_SUCCESS,
    COMMIT_FAILED,
    CANCELLED
}
