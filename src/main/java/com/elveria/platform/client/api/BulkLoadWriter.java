package com.elveria.platform.client.api;

import com.elveria.platform.client.Table;
import com.elveria.platform.common.Schema;

import java.io.Closeable;
import java.io.IOException;
import java.util.Optional;

/**
 * Stages the rows of one partition of a bulk-load stream; close reports the written files.
 */
public interface BulkLoadWriter extends Closeable {

    String getStreamId();

    BulkLoadOperation getOperation();

    Schema getSchema();

    Table getTable();

    Optional<String> getPartitionSpecs();

    long getPartitionId();

    Row createRow();

    void write(Row... rows) throws IOException;
}
