package com.elveria.platform.client.api;

/**
 * Wire format of a stream: V1 sends Kudu-encoded rows, V2 sends Arrow record batches.
 */
public enum ProtocolType {
    V1,
    V2
}
