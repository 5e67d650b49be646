/*
 * Writes the rows of one partition of a bulk load stream into a series of staging files and
 * reports them to the server on close. write checks the current file, fills in fixed partition
 * values and appends the rows through a RowAppender. When a file passes its byte or row limit it
 * is closed, and its name and size are recorded. The file client and staging config are then
 * dropped, so the next file fetches a fresh token config before opening. close finishes the last
 * file and sends the list of file names and sizes for this partition.
 */
package com.elveria.platform.bulkload;

import com.elveria.platform.catalyst.memory.MemoryHolder;
import com.elveria.platform.client.CZClient;
import com.elveria.platform.client.Table;
import com.elveria.platform.client.api.ArrowRow;
import com.elveria.platform.client.api.BulkLoadOperation;
import com.elveria.platform.client.api.BulkLoadState;
import com.elveria.platform.client.api.BulkLoadWriter;
import com.elveria.platform.client.api.Row;
import com.elveria.platform.common.CZException;
import com.elveria.platform.common.Constant;
import com.elveria.platform.common.Schema;

import cz.calvadex.ingestion.v2.IngestionV2;
import cz.shade.com.google.common.base.Preconditions;
import cz.shade.org.apache.iceberg.io.FileIO;
import cz.shade.org.apache.iceberg.io.OutputFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BulkLoadWriterImpl implements BulkLoadWriter {

    private static final Logger LOG = LoggerFactory.getLogger(BulkLoadWriterImpl.class);

    private final CZClient client;

    private final BulkLoadMetaData metaData;

    private final boolean useHttp;

    private final int partitionId;

    private final FileFormatType fileFormat;

    private final long maxFileSize;

    private final long maxFileRecordCount;

    private final long maxStringBytes;

    private final long maxBinaryBytes;

    private final long maxJsonBytes;

    /**
     * Column values parsed once from the stream's partition spec and written into every row before
     * it is appended.
     */
    private final Map<String, Object> partitionValues;

    /**
     * Null after each finished file, which tells createNextFile to fetch a new token config;
     * fileIO and location are replaced along with it.
     */
    private StagingConfig stagingConfig;

    private FileIO fileIO;

    // path location
    private String location;

    private RowAppender appender;

    private long totalNumRows = 0L;

    /**
     * finishedFiles and finishedFileSizes stay index-aligned: closeCurrentFile adds to both at
     * once, and close sends and clears both.
     */
    private List<String> finishedFiles = new ArrayList<>();

    private List<Long> finishedFileSizes = new ArrayList<>();

    /**
     * One random prefix per writer; together with fileId it gives each file of this writer its own
     * name.
     */
    private String fileNameUuid = UUID.randomUUID().toString();

    private int fileId = 0;

    private volatile boolean closed = false;

    private boolean complexTypePreCheck;


    public BulkLoadWriterImpl(CZClient client, BulkLoadMetaData metaData,
                              BulkLoadConfig config, int partitionId) throws IOException {
        // A writer can only start on a stream whose cached state is CREATED.
        Preconditions.checkArgument(metaData.getState() == BulkLoadState.CREATED,
                "Failed to create BulkLoadWriter due to invalid state: " + metaData.getState());
        this.client = client;
        this.metaData = metaData;
        // A plain http URL in the client context is passed to createFileIO as useHttp.
        this.useHttp = client.getClientContext().url().startsWith("http://");
        this.partitionId = partitionId;
        this.stagingConfig = config.getStagingConfig();
        this.fileIO = stagingConfig.createFileIO(metaData.preferInternalEndpoint(),
                useHttp, metaData.getEncryptionOptions());
        this.location = stagingConfig.getPath();
        this.fileFormat = config.getFileFormat();
        this.maxFileRecordCount = config.getMaxNumRowsPerFile();
        this.maxFileSize = config.getMaxFileSizeInBytesPerFile();
        this.partitionValues = PartitionSpecUtils.parsePartitionSpec(
                metaData.getArrowTable().getStreamSchema(),
                metaData.getPartitionSpecs());
        // The ARROW_ROW_FORMAT_CHECK setting defaults to true and is handed to each ArrowRow built
        // by createRow.
        this.complexTypePreCheck = client.getClientContext().getConfigure().getBoolean(Constant.ARROW_ROW_FORMAT_CHECK, true);
        this.maxStringBytes = config.getMaxStringBytes();
        this.maxBinaryBytes = config.getMaxBinaryBytes();
        this.maxJsonBytes = config.getMaxJsonBytes();
    }

    @Override
    public String getStreamId() {
        return metaData.getStreamId();
    }

    @Override
    public BulkLoadOperation getOperation() {
        return metaData.getOperation();
    }

    @Override
    public Schema getSchema() {
        return getTable().getSchema();
    }

    @Override
    public Table getTable() {
        return metaData.getArrowTable();
    }

    @Override
    public Optional<String> getPartitionSpecs() {
        return metaData.getPartitionSpecs();
    }

    @Override
    public long getPartitionId() {
        return partitionId;
    }

    @Override
    public Row createRow() {
        // All three supported operations build rows with the INSERT operation type; any other
        // operation throws.
        switch (getOperation()) {
            case APPEND:
            case OVERWRITE:
            case UPSERT:
                return new ArrowRow(metaData.getArrowTable(), IngestionV2.OperationType.INSERT,
                        complexTypePreCheck, MemoryHolder.NOOP_MEMORY_HOLDER);
            default:
                throw new CZException("Unsupported bulk load operation " + getOperation());
        }
    }

    @Override
    public void write(Row... rows) throws IOException {
        // Rejects writes after close; the volatile flag makes a close from another thread visible
        // here.
        if (closed) {
            throw new IOException("BulkLoadWriter of stream " + getStreamId() + " partitionId " + partitionId + " is closed.");
        }
        // Rotation happens before appending, so a batch always goes whole into one file. With a
        // 1,000-row cap, a file holding 999 rows still receives a 10-row batch and ends with 1,009
        // rows.
        checkFileStatus();
        PartitionSpecUtils.fillPartitionValues(partitionValues, rows);
        appender.append(rows);
        totalNumRows += rows.length;
    }

    @Override
    public void close() throws IOException {
        // Only the first close proceeds; a second call returns without sending the file list
        // again.
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        closeCurrentFile();
        // With no rows written, the file client built in the constructor is still open.
        if (fileIO != null) {
            fileIO.close();
            fileIO = null;
        }
        // flush finished files
        client.finishBulkLoadStreamWriterV2(metaData.getInstanceId(), metaData.getWorkspace(),
                metaData.getSchemaName(), metaData.getTableName(), metaData.getStreamId(),
                partitionId, finishedFiles, finishedFileSizes);
        LOG.info("Flush bulk load stream {} partitionId {} with {} files",
                metaData.getStreamId(), partitionId, finishedFiles.size());
        // The lists are cleared only after the server call, so they stay intact if finishing
        // throws.
        finishedFiles.clear();
        finishedFileSizes.clear();
    }

    private String getCurrentFileName() {
        // remove '/' at end for folder path
        String path = location.endsWith("/") ?
                location.substring(0, location.length() - 1) : location;
        // For example, location "dir/" with fileId 3 and PARQUET gives "dir/" + uuid +
        // "-000003.parquet", with fileId zero-padded to six digits.
        return String.format("%s/%s-%06d.%s", path, fileNameUuid, fileId,
                fileFormat.name().toLowerCase(Locale.ENGLISH));
    }

    private void closeCurrentFile() throws IOException {
        if (appender != null) {
            appender.close();
            String fileName = getCurrentFileName();
            finishedFiles.add(fileName);
            // The size is read after close, so the appender must still report its final length
            // once closed.
            finishedFileSizes.add(appender.length());
            ++fileId;
            appender = null;
            // drop fileIO and stagingConfig to renew sts token
            fileIO.close();
            fileIO = null;
            stagingConfig = null;
        }
    }

    private OutputFile createNextFile() throws IOException {
        // stagingConfig is null only after closeCurrentFile. The constructor's config therefore
        // serves the first file, and each later file fetches a new token config, a new file client
        // and possibly a new location.
        if (this.stagingConfig == null) {
            this.stagingConfig = client.getBulkLoadStreamStsTokenV2(metaData.getInstanceId(),
                    metaData.getWorkspace(), metaData.getSchemaName(), metaData.getTableName(),
                    metaData.getStreamId());
            this.fileIO = stagingConfig.createFileIO(metaData.preferInternalEndpoint(),
                    useHttp, metaData.getEncryptionOptions());
            this.location = stagingConfig.getPath();
        }
        return fileIO.newOutputFile(getCurrentFileName());
    }

    private void checkFileStatus() throws IOException {
        // A file rotates when its length exceeds maxFileSize (strictly greater) or its record
        // count reaches maxFileRecordCount.
        if (appender != null && (appender.length() > maxFileSize ||
                appender.recordCount() >= maxFileRecordCount)) {
            closeCurrentFile();
        }
        // Also reached on the first write, when no appender exists yet.
        if (appender == null) {
            OutputFile outputFile = createNextFile();
            RowAppender.Options options = RowAppender.Options.builder()
                    .maxStringBytes(maxStringBytes)
                    .maxBinaryBytes(maxBinaryBytes)
                    .maxJsonBytes(maxJsonBytes)
                    .build();
            appender = RowAppenderFactory.create(outputFile, metaData.getArrowTable(),
                    fileFormat, options);
        }
    }
}
