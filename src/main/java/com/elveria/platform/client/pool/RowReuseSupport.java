package com.elveria.platform.client.pool;

import com.elveria.platform.client.Table;
import com.elveria.platform.client.api.Row;
import com.elveria.platform.operator.WriteOperation;

import cz.calvadex.ingestion.v2.IngestionV2;

/**
 * A row that a row pool can hand out again: it is marked as pooled and re-targeted to a table and
 * operation before each use.
 */
public interface RowReuseSupport {
    void setPoolStatus();

    boolean getPoolStatus();

    Row resetRowMeta(Table table, WriteOperation.ChangeType changeType);

    Row resetRowMeta(Table table, IngestionV2.OperationType operationType);
}
