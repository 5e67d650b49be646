package com.elveria.client.jdbc.core;

import java.util.Iterator;
import java.util.List;

/**
 * Text result whose chunks are held in memory, read in list order. The default format is TEXT.
 */
public class CZInMemoryTextResult extends CZResult {
    private final Iterator<String> chunks;

    public CZInMemoryTextResult(List<String> rawDatas, List<CZColumnMetaData> columnMetaDatas, int maxRowSize) {
        this(rawDatas, columnMetaDatas, maxRowSize, CZLazySimpleSerDe.FileFormat.TEXT);
    }

    public CZInMemoryTextResult(List<String> rawDatas, List<CZColumnMetaData> columnMetaDatas, int maxRowSize,
                                CZLazySimpleSerDe.FileFormat format) {
        super(columnMetaDatas, maxRowSize, format);
        this.chunks = rawDatas.iterator();
    }

    @Override
    protected String nextChunk() {
        return chunks.hasNext() ? chunks.next() : null;
    }
}
