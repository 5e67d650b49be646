/*
 * Implements the V1 stream. Row factories hand out KuduRows tagged with a change type, reused from
 * the row pool when pooling is on. apply, flush, metrics and close all delegate to the nested
 * KuduSession. The session fills the base session's buffers with rows and sends one request
 * whenever a buffer is full. It opens the mutate call and pairs answers with requests by batch id.
 * After a flush it commits tablets for ACID tables, and applying rows waits while a commit is in
 * progress.
 */
package com.elveria.platform.client.api;

import com.elveria.platform.client.AbstractSession;
import com.elveria.platform.client.CZClient;
import com.elveria.platform.client.CZTable;
import com.elveria.platform.client.RpcRequestCallback;
import com.elveria.platform.client.Session;
import com.elveria.platform.client.Table;
import com.elveria.platform.client.message.RequestMessage;
import com.elveria.platform.client.message.ResponseMessage;
import com.elveria.platform.client.pool.AbstractRowPoolSupport;
import com.elveria.platform.client.schemachange.EvolutionManager;
import com.elveria.platform.client.schemachange.EvolutionManagerImpl;
import com.elveria.platform.common.NotifyScheduledExecutorService;
import com.elveria.platform.connection.ChannelManager;
import com.elveria.platform.flusher.buffer.Buffer;
import com.elveria.platform.flusher.task.AbstractTask;
import com.elveria.platform.flusher.task.FlushTask;
import com.elveria.platform.flusher.task.StreamTask;
import com.elveria.platform.metrics.MetricBase;
import com.elveria.platform.operator.WriteOperation;

import cz.calvadex.ingestion.IGSWorkerServiceGrpc;
import cz.calvadex.ingestion.Ingestion;
import cz.shade.io.grpc.CallOptions;
import cz.shade.io.grpc.ManagedChannel;
import cz.shade.io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * A V1 stream: KuduRows of one table, sent as DataMutateRequests on the V1 workers' mutate call.
 * Its session sends each buffer through a FlushTask and retries failed requests through a
 * StreamTask.
 */
public class CZStream extends AbstractRowPoolSupport implements Stream {
    private final CZTable table;
    private final KuduSession session;
    private final EvolutionManager evolutionManager;

    public CZStream(CZClient client, CZTable table, Options options) {
        this.table = table;
        // The session receives this stream before the row pool and evolution manager are set, so
        // neither is available while it is built.
        this.session = new KuduSession(client, this, options);
        initRowPool(options);
        this.evolutionManager = new EvolutionManagerImpl(options, client);
    }

    @Override
    public Row createInsertRow() {
        return getOrCreateRow(WriteOperation.ChangeType.INSERT);
    }

    @Override
    public Row createInsertIgnoreRow() {
        return getOrCreateRow(WriteOperation.ChangeType.INSERT_IGNORE);
    }

    @Override
    public Row createUpdateRow() {
        return getOrCreateRow(WriteOperation.ChangeType.UPDATE);
    }

    @Override
    public Row createUpsertRow() {
        return getOrCreateRow(WriteOperation.ChangeType.UPSERT);
    }

    @Override
    public Row createDeleteRow() {
        return getOrCreateRow(WriteOperation.ChangeType.DELETE);
    }

    @Override
    public Row createDeleteIgnoreRow() {
        return getOrCreateRow(WriteOperation.ChangeType.DELETE_IGNORE);
    }

    @Override
    protected Row buildEmptyRow() {
        // A pooled placeholder with no table or change type; getOrCreateRow sets both through
        // resetRowMeta before handing it out.
        return new KuduRow(null, null);
    }

    private Row getOrCreateRow(WriteOperation.ChangeType changeType) {
        // With pooling on, a pooled row is reset to this table and change type; otherwise every
        // call allocates a new KuduRow.
        if (poolSupport()) {
            return getRowInPool().getWriteOperation().resetRowMeta(table, changeType);
        }
        return new KuduRow(table, changeType);
    }

    @Override
    public ProtocolType getProtocolType() {
        return ProtocolType.V1;
    }

    @Override
    public CZTable getTable() {
        return table;
    }

    @Override
    public EvolutionManager getEvolutionManager() {
        return evolutionManager;
    }

    public KuduSession getSession() {
        return session;
    }

    @Override
    public void bindListener(Listener listener) {
        session.bindListener(listener);
    }

    @Override
    public void apply(Row... rows) throws IOException {
        session.apply(rows);
    }

    @Override
    public void flush() throws IOException {
        session.flush();
    }

    @Override
    public MetricBase getMetrics() {
        return session.getMetrics();
    }

    @Override
    public void close() throws IOException {
        session.close();
    }

    /**
     * The V1 session: ACID tables commit their tablets after each flush.
     */
    public static final class KuduSession extends AbstractSession<CZStream, Ingestion.DataMutateRequest, Ingestion.DataMutateResponse> {

        KuduSession(CZClient client, CZStream stream, Options options) {
            // The base session reads each answer's status through getStatus when deciding how to
            // call back.
            super(client, stream, options, followingCallbacks(Ingestion.DataMutateResponse::getStatus));
        }

        @Override
        public StreamObserver<Ingestion.DataMutateRequest> buildStreamObserver(ManagedChannel channel, CallOptions callOptions,
                                                                              StreamObserver<Ingestion.DataMutateResponse> observer) {
            // Opens the mutate streaming call on the given channel; the worker's answers arrive on
            // the passed observer.
            return IGSWorkerServiceGrpc.newStub(channel).mutate(observer);
        }

        @Override
        public RequestMessage<Ingestion.DataMutateRequest> buildRequestMessage(Ingestion.DataMutateRequest request) {
            // The batch id serves as request id; buildResponseMessage reads the same id from the
            // answer, so the two can be paired.
            return RequestMessage.of(request, request.getBatchId());
        }

        @Override
        public ResponseMessage<Ingestion.DataMutateResponse> buildResponseMessage(Ingestion.DataMutateResponse response) {
            return ResponseMessage.of(response, response.getBatchId(), response.getStatus().getCodeValue());
        }

        /**
         * Every row of the request failed.
         */
        @Override
        public Ingestion.DataMutateResponse buildRetryResponseMessage(long requestId, Ingestion.DataMutateRequest request) {
            // Builds an answer as if the worker had failed everything: the batch id is set to
            // requestId, the status is FAILED, and there is one FAILED row status per row. For
            // example, a request of 3 rows gets row indexes 0, 1 and 2.
            Ingestion.DataMutateResponse.Builder builder = Ingestion.DataMutateResponse.newBuilder().setBatchId(requestId)
                    .setStatus(Ingestion.ResponseStatus.newBuilder().setCode(Ingestion.Code.FAILED)
                            .setMessage("hit need retry exception. build retry response message"));
            for (int i = 0; i < request.getBatchCount(); i++) {
                builder.addRowStatusList(Ingestion.MutateRowStatus.newBuilder().setRowIndex(i).setCode(Ingestion.Code.FAILED));
            }
            return builder.build();
        }

        /**
         * Retries of V1 requests run through StreamTask, and first sends through FlushTask
         * (below), with the arguments passed on as given.
         */
        @Override
        public AbstractTask buildStreamTask(Session session, NotifyScheduledExecutorService retryThreadPool, AtomicInteger retryRequestCnt,
                                            Table table, ClientContext context, long internalMs, RetryMode retryMode,
                                            Ingestion.DataMutateRequest request, Ingestion.DataMutateResponse response,
                                            Supplier<ChannelManager.ChannelData<Ingestion.DataMutateRequest>> channelDataSupplier,
                                            RpcRequestCallback<Ingestion.DataMutateRequest> rpcRequestCallback, Listener listener) {
            return new StreamTask(session, retryThreadPool, retryRequestCnt, table, context, internalMs, retryMode,
                    request, response, channelDataSupplier, rpcRequestCallback, listener);
        }

        @Override
        public AbstractTask buildFlushTask(long requestId, ClientContext clientContext, Buffer buffer,
                                           Supplier<ChannelManager.ChannelData<Ingestion.DataMutateRequest>> channelDataSupplier,
                                           RpcRequestCallback<Ingestion.DataMutateRequest> requestCallback, Listener listener) {
            return new FlushTask(requestId, clientContext, buffer, channelDataSupplier, requestCallback, listener);
        }

        @Override
        protected Message buildFailureMessage(long batchId, Ingestion.DataMutateRequest request, Ingestion.DataMutateResponse response) {
            return new FailureMessage(sessionId, stream.getTable(), request, response);
        }

        @Override
        public void apply(Row... rows) throws IOException {
            // Checked once per call, before any row is taken.
            validInitialize();
            for (Row row : rows) {
                // The lock is taken per row, not per call, so rows from other threads can
                // interleave and a commit can start between two rows of one call.
                synchronized (this) {
                    // wait releases the lock and wakes at least every second to recheck inCommit.
                    // An interrupt becomes an IOException, and rows already added by this call
                    // stay in the buffer.
                    while (inCommit) {
                        try {
                            wait(1000);
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                    }
                    WriteOperation operation = row.getWriteOperation();
                    // If the held buffer reports full for this row's allocation size, it is sent
                    // first so the row starts a new buffer.
                    if (currentBuffer != null && currentBuffer.isFull(operation.getRowAllocSize(), true)) {
                        sendOneRpcMessage();
                    }
                    // When no buffer is held, such as on the first row, a fresh one is taken from
                    // the flusher and prepared for pooled rows.
                    if (currentBuffer == null) {
                        currentBuffer = flusher.acquireBuffer();
                        rowPoolSupportIfNeed(currentBuffer);
                    }
                    currentBuffer.addOperation(operation);
                    // Sends as soon as the row fills the buffer, rather than waiting for the next
                    // row.
                    if (currentBuffer.isFull(0, false)) {
                        sendOneRpcMessage();
                    }
                }
            }
        }

        @Override
        public void flush() throws IOException {
            // Runs the base flush, which sends what is buffered, and then the commit, as one step
            // guarded against a commit already in progress.
            runOrWaitInCommit(() -> {
                super.flush();
                commitIfNeeded();
            });
        }

        @Override
        public void commitIfNeeded() throws IOException {
            // Only ACID tables commit their tablets; for any other table type this does nothing.
            commitWithLock(() -> {
                CZTable table = stream.getTable();
                if (table.getIgsTableType() == Ingestion.IGSTableType.ACID) {
                    ClientContext context = client.getClientContext();
                    client.commitTablets(context.instanceId(), context.workspace(), table.getSchemaName(), table.getTableName(),
                            table.getTableId(), null);
                }
            });
        }
    }
}
