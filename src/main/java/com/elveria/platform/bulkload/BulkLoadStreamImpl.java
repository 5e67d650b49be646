/*
 * Client-side handle for one bulk load stream: it keeps the stream's metadata, opens one writer
 * per partition through the client, and commits or aborts the whole stream. Most getters read the
 * cached metadata. Only getStreamState fetches fresh metadata from the server and replaces the
 * cached copy, which later getters and newly opened writers then see.
 */
package com.elveria.platform.bulkload;

import com.elveria.platform.client.CZClient;
import com.elveria.platform.client.Table;
import com.elveria.platform.client.api.BulkLoadCommitOptions;
import com.elveria.platform.client.api.BulkLoadOperation;
import com.elveria.platform.client.api.BulkLoadState;
import com.elveria.platform.client.api.BulkLoadStream;
import com.elveria.platform.client.api.BulkLoadWriter;
import com.elveria.platform.common.Schema;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BulkLoadStreamImpl implements BulkLoadStream {

    private static final Logger LOG = LoggerFactory.getLogger(BulkLoadStreamImpl.class);

    private final CZClient client;

    private BulkLoadMetaData metaData;

    /**
     * Staging path from the first opened writer's config, set once under double-checked locking.
     * It is null until a writer is opened and is used only in the commit log line.
     */
    private volatile String location = null;

    public BulkLoadStreamImpl(CZClient client, BulkLoadMetaData metaData) {
        this.client = client;
        this.metaData = metaData;
        LOG.info("BulkLoadStream is created: {}", metaData.getStreamId());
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
    public BulkLoadState getStreamState() throws IOException {
        // Replaces the shared metaData reference, so a state read here also becomes the state
        // checked by writers opened afterwards.
        metaData = client.getBulkLoadStreamMetaData(
                metaData.getSchemaName(), metaData.getTableName(), metaData.getStreamId());
        return metaData.getState();
    }

    @Override
    public String getSqlErrorMsg() {
        return metaData.getSqlErrorMsg();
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
    public List<String> getRecordKeys() {
        return metaData.getRecordKeys();
    }

    @Override
    public BulkLoadWriter openWriter(int partitionId) throws IOException {
        LOG.info("Open writer for BulkLoadStream {} with partitionId {}", metaData.getStreamId(), partitionId);
        // Each call asks the server for a writer config for this partition. The returned writer
        // requires the cached state to be CREATED, or its constructor throws.
        BulkLoadConfig config = client.openBulkLoadStreamWriterV2(metaData.getInstanceId(), metaData.getWorkspace(),
                metaData.getSchemaName(), metaData.getTableName(), metaData.getStreamId(), partitionId);
        if (location == null) {
            synchronized (this) {
                if (location == null) {
                    location = config.getStagingConfig().getPath();
                }
            }
        }
        return new BulkLoadWriterImpl(client, metaData, config, partitionId);
    }

    @Override
    public void commit(BulkLoadCommitOptions options) throws IOException {
        LOG.info("Committing BulkLoadStream {}, location: {}", metaData.getStreamId(),
                location != null ? location : "");
        // Commit passes the caller's workspace, vc and access token with COMMIT_STREAM.
        client.commitBulkLoadStreamV2(metaData.getInstanceId(), metaData.getWorkspace(),
                metaData.getSchemaName(), metaData.getTableName(), metaData.getStreamId(),
                options.getWorkspace(), options.getVc(), options.getAccessToken(),
                BulkLoadCommitMode.COMMIT_STREAM);
    }

    @Override
    public void cancel() throws IOException {
        // Aborting goes through the same server call as commit, with empty strings in place of the
        // options and ABORT_STREAM mode.
        client.commitBulkLoadStreamV2(metaData.getInstanceId(), metaData.getWorkspace(),
                metaData.getSchemaName(), metaData.getTableName(), metaData.getStreamId(),
                "", "", "", BulkLoadCommitMode.ABORT_STREAM);
    }

    @Override
    public void close() throws IOException {
        // nothing to close
    }
}
