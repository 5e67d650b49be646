/*
 * Writes rows to one Parquet file through the Iceberg Parquet writer. Each row is converted into a
 * single reused GenericRecord built from the stream schema. The appender counts appended rows
 * itself and keeps the file length after close, so callers can still read it.
 */
package com.elveria.platform.bulkload;

import com.elveria.platform.arrow.ArrowTable;
import com.elveria.platform.client.api.Row;

import cz.calvadex.ingestion.v2.IngestionV2;
import cz.shade.org.apache.iceberg.Schema;
import cz.shade.org.apache.iceberg.data.GenericRecord;
import cz.shade.org.apache.iceberg.data.parquet.GenericParquetWriter;
import cz.shade.org.apache.iceberg.io.FileAppender;
import cz.shade.org.apache.iceberg.io.OutputFile;
import cz.shade.org.apache.iceberg.parquet.Parquet;

import java.io.IOException;

final class ParquetRowAppender implements RowAppender {

    private final RecordConverter recordConverter;

    private IngestionV2.StreamSchema schema;

    private FileAppender<GenericRecord> appender;

    /**
     * One record object is refilled for every row, so the converter overwrites its fields before
     * each add.
     */
    private GenericRecord record;

    private long closedLength = 0L;

    private long recordCount = 0L;

    public ParquetRowAppender(
            OutputFile outputFile,
            ArrowTable table,
            Options options) throws IOException {
        this.schema = table.getStreamSchema();
        Schema icebergSchema = SchemaConverter.convertToIcebergSchema(this.schema);
        this.record = GenericRecord.create(icebergSchema);
        this.recordConverter = new RecordConverter(
                options.getMaxStringBytes(),
                options.getMaxBinaryBytes(),
                options.getMaxJsonBytes());
        // Uses zstd compression at level 1, and overwrite(false) asks for the output file to be
        // created rather than replaced.
        this.appender = Parquet.write(outputFile)
                .schema(icebergSchema)
                .set("write.parquet.compression-codec", "zstd")
                .set("write.parquet.compression-level", "1")
                .createWriterFunc(GenericParquetWriter::buildWriter)
                .overwrite(false)
                .build();
    }

    @Override
    public void append(Row... rows) {
        for (Row row : rows) {
            recordConverter.convertToRecord(schema, row, record);
            appender.add(record);
        }
        // Counted per batch after all rows are added, so if a row fails to convert midway, the
        // rows already added are not counted.
        recordCount += rows.length;
    }

    @Override
    public long length() {
        // After close the appender is null and the cached length is returned, which
        // BulkLoadWriterImpl reads when recording the file size.
        if (appender == null) {
            return closedLength;
        }
        return appender.length();
    }

    @Override
    public long recordCount() {
        return recordCount;
    }

    @Override
    public void close() throws IOException {
        if (appender != null) {
            appender.close();
            // cache file length after closed, for later fetch
            closedLength = appender.length();
            appender = null;
            record = null;
        }
    }
}
