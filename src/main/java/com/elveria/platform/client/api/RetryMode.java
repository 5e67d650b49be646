package com.elveria.platform.client.api;

/**
 * What is sent again when a request fails: the whole batch, or the failed rows.
 */
public enum RetryMode {
    BATCH_REQUEST_MODE,
    ROW_REQUEST_MODE
}
