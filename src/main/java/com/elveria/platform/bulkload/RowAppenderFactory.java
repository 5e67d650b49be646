package com.elveria.platform.bulkload;

import com.elveria.platform.arrow.ArrowTable;

import cz.shade.org.apache.iceberg.io.OutputFile;

import java.io.IOException;

/**
 * Picks the appender for the staging file format the server asks for.
 */
final class RowAppenderFactory {

    private RowAppenderFactory() {
    }

    /**
     * Only PARQUET files can be written; ARROW staging has no appender and is refused.
     */
    static RowAppender create(OutputFile outputFile, ArrowTable table, FileFormatType format,
                              RowAppender.Options options) throws IOException {
        if (format == FileFormatType.PARQUET) {
            return new ParquetRowAppender(outputFile, table, options);
        }
        throw new UnsupportedOperationException("Bulk load cannot write " + format + " files");
    }
}
