package com.elveria.platform.client.api;

import com.elveria.platform.client.Table;
import com.elveria.platform.common.Schema;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

/**
 * A bulk load into one table: writers stage files per partition, then the stream is committed
 * (or cancelled) as a whole.
 */
public interface BulkLoadStream extends Closeable {

    String getStreamId();

    BulkLoadOperation getOperation();

    /**
     * Asks the server for the current state.
     */
    BulkLoadState getStreamState() throws IOException;

    String getSqlErrorMsg();

    Schema getSchema();

    Table getTable();

    Optional<String> getPartitionSpecs();

    List<String> getRecordKeys();

    BulkLoadWriter openWriter(int partitionId) throws IOException;

    void commit(BulkLoadCommitOptions options) throws IOException;

    void cancel() throws IOException;
}
