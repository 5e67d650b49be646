package com.elveria.client.jdbc.core;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Rows of a text result, read chunk by chunk (inline blocks or files) and split by the format's
 * SerDe. Stops after maxRowSize rows; 0 means no limit.
 */
public abstract class CZResult {
    private final List<CZColumnMetaData> columnMetaDatas;
    private final int maxRowSize;
    private final CZLazySimpleSerDe serDe;
    private Iterator<String[]> rows = Collections.emptyIterator();
    private int rowCount = 0;

    protected CZResult(List<CZColumnMetaData> columnMetaDatas, int maxRowSize, CZLazySimpleSerDe.FileFormat format) {
        this.columnMetaDatas = columnMetaDatas;
        this.maxRowSize = maxRowSize;
        this.serDe = new CZLazySimpleSerDe(format);
    }

    /**
     * The next chunk of text, or null after the last one.
     */
    protected abstract String nextChunk() throws SQLException;

    /**
     * The fields of the next row, or null at the end.
     */
    String[] next() throws SQLException {
        if (maxRowSize > 0 && rowCount >= maxRowSize) {
            return null;
        }
        while (!rows.hasNext()) {
            String chunk = nextChunk();
            if (chunk == null) {
                return null;
            }
            rows = serDe.deserialize(chunk).iterator();
        }
        String[] row = rows.next();
        if (row.length != columnMetaDatas.size()) {
            throw new SQLException("row has " + row.length + " fields, expected " + columnMetaDatas.size());
        }
        rowCount++;
        return row;
    }
}
