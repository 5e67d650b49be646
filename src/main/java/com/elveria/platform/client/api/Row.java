package com.elveria.platform.client.api;

import com.elveria.platform.operator.WriteOperation;

/**
 * A row of a stream, set column by column before it is applied.
 */
public interface Row {
    void setValue(String columnName, Object value);

    void setValue(int columnIndex, Object value);

    WriteOperation getWriteOperation();
}
