package com.elveria.platform.client.api.multi;

import com.elveria.platform.client.AbstractSession;
import com.elveria.platform.client.api.Row;
import com.elveria.platform.client.api.Stream;

import cz.calvadex.ingestion.v2.IngestionV2;

/**
 * A stream that writes to several tables over one session. Its table is a MultiTable; the tables
 * it serves are in getMultiTablesOptions, and its rows are made for one of them by createRow.
 */
public interface MultiStream extends Stream {

    MultiTablesOptions getMultiTablesOptions();

    /**
     * A new row of the given operation for one of the stream's tables.
     */
    Row createRow(String schemaName, String tableName, IngestionV2.OperationType operationType);

    AbstractSession<?, ?, ?> getSession();
}
