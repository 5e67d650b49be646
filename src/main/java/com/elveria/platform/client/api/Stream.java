package com.elveria.platform.client.api;

import com.elveria.platform.client.Table;
import com.elveria.platform.client.schemachange.EvolutionManager;
import com.elveria.platform.metrics.MetricBase;

import java.io.Closeable;
import java.io.IOException;

/**
 * Writes rows to one table (or, for a multi-stream, to several). Rows are made by the create*Row
 * methods, filled with setValue and handed to apply; flush sends what is buffered and close
 * flushes and releases the stream.
 */
public interface Stream extends Closeable {

    Row createInsertRow();

    Row createInsertIgnoreRow();

    Row createUpdateRow();

    Row createUpsertRow();

    Row createDeleteRow();

    Row createDeleteIgnoreRow();

    ProtocolType getProtocolType();

    Table getTable();

    EvolutionManager getEvolutionManager();

    void bindListener(Listener listener);

    void apply(Row... rows) throws IOException;

    void flush() throws IOException;

    MetricBase getMetrics();

    @Override
    void close() throws IOException;
}
