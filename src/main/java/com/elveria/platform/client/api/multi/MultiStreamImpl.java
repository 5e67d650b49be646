/*
 * MultiStreamImpl is a thin front: writes, flush, close, metrics and listeners all go to its
 * MultiSession, while the stream itself only resolves rows to a table and throws for the
 * single-table row factories. The session reads each successful MutateResponse that carries a
 * server token and records that token for its table in serverTokens. It hands this same map to
 * every flush task and retry task it builds. flush sends the buffered rows through the inherited
 * flush and then commits the gathered tokens, both inside runOrWaitInCommit, while apply waits on
 * the session's monitor as long as inCommit is set.
 */
package com.elveria.platform.client.api.multi;

import com.elveria.platform.arrow.ArrowTable;
import com.elveria.platform.catalyst.memory.MemoryHolder;
import com.elveria.platform.client.AbstractSession;
import com.elveria.platform.client.CZClient;
import com.elveria.platform.client.RpcRequestCallback;
import com.elveria.platform.client.Session;
import com.elveria.platform.client.Table;
import com.elveria.platform.client.api.ArrowRow;
import com.elveria.platform.client.api.ClientContext;
import com.elveria.platform.client.api.Listener;
import com.elveria.platform.client.api.Options;
import com.elveria.platform.client.api.ProtocolType;
import com.elveria.platform.client.api.RetryMode;
import com.elveria.platform.client.api.Row;
import com.elveria.platform.client.message.RequestMessage;
import com.elveria.platform.client.message.ResponseMessage;
import com.elveria.platform.client.schemachange.EvolutionManager;
import com.elveria.platform.client.schemachange.EvolutionManagerImpl;
import com.elveria.platform.common.Constant;
import com.elveria.platform.common.NotifyScheduledExecutorService;
import com.elveria.platform.connection.ChannelManager;
import com.elveria.platform.flusher.buffer.Buffer;
import com.elveria.platform.flusher.task.AbstractTask;
import com.elveria.platform.flusher.task.MultiFlushTask;
import com.elveria.platform.flusher.task.MultiStreamTask;
import com.elveria.platform.metrics.MetricBase;

import cz.calvadex.ingestion.v2.IngestionV2;
import cz.calvadex.ingestion.v2.IngestionWorkerServiceGrpc;
import cz.shade.com.google.common.base.Preconditions;
import cz.shade.io.grpc.CallOptions;
import cz.shade.io.grpc.ManagedChannel;
import cz.shade.io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * One V2 stream over several tables, sent as MultiMutateRequests on the workers' multi-mutate
 * call. Rows are made for a chosen table by createRow; the session buffers them by table
 * (MultiBuffer), sends each buffer as one MultiMutateRequest (MultiFlushTask) and retries failed
 * ones (MultiStreamTask). Tables answered with a server token are committed together on flush.
 */
public class MultiStreamImpl implements MultiStream {
    /**
     * Holds the ArrowTable of each table the stream writes; createRow looks tables up here, and
     * the session's reconnectTables maps the option identifiers through it.
     */
    private final MultiTable table;
    /**
     * The tables and their tablet counts; reconnectTables takes its identifiers from here, not
     * from the table cache, so the two sets can differ.
     */
    private final MultiTablesOptions multiTablesOptions;
    /**
     * Created in the constructor with this stream, so the session can call back into getTable and
     * getMultiTablesOptions.
     */
    private final MultiSession session;
    private final EvolutionManager evolutionManager;
    /**
     * Read from ARROW_ROW_FORMAT_CHECK, true when unset, and passed to each ArrowRow that
     * createRow makes.
     */
    private final boolean complexTypePreCheck;

    public MultiStreamImpl(CZClient client, MultiTable table, MultiTablesOptions multiTablesOptions, Options options) {
        this.table = table;
        this.multiTablesOptions = multiTablesOptions;
        this.session = new MultiSession(client, this, options);
        this.evolutionManager = new EvolutionManagerImpl(options, client);
        this.complexTypePreCheck = options.getConfigure().getBoolean(Constant.ARROW_ROW_FORMAT_CHECK, true);
    }

    @Override
    public Row createRow(String schemaName, String tableName, IngestionV2.OperationType operationType) {
        // A null here means the table was never added, was removed, or was evicted from the
        // MultiTable's size-bounded cache; the precondition turns that into an
        // IllegalArgumentException naming schema.table.
        ArrowTable arrowTable = table.getTable(schemaName, tableName);
        Preconditions.checkArgument(arrowTable != null, "multi stream has no table %s.%s", schemaName, tableName);
        // Rows use the no-op memory holder, and the operation comes from the given V2
        // OperationType, so this one method serves every operation that enum offers.
        return new ArrowRow(arrowTable, operationType, complexTypePreCheck, MemoryHolder.NOOP_MEMORY_HOLDER);
    }

    /**
     * Shared by the six table-less row factories below, because a multi stream has no single table
     * to build a row for.
     */
    private static UnsupportedOperationException noTableRow() {
        return new UnsupportedOperationException("a multi stream's rows are made for one of its tables: use createRow.");
    }

    @Override
    public Row createInsertRow() {
        throw noTableRow();
    }

    @Override
    public Row createInsertIgnoreRow() {
        throw noTableRow();
    }

    @Override
    public Row createUpdateRow() {
        throw noTableRow();
    }

    @Override
    public Row createUpsertRow() {
        throw noTableRow();
    }

    @Override
    public Row createDeleteRow() {
        throw noTableRow();
    }

    @Override
    public Row createDeleteIgnoreRow() {
        throw noTableRow();
    }

    @Override
    public ProtocolType getProtocolType() {
        // Read from the options held by the session on each call, not fixed by this class.
        return session.getOptions().getProtocolType();
    }

    @Override
    public MultiTable getTable() {
        return table;
    }

    @Override
    public EvolutionManager getEvolutionManager() {
        return evolutionManager;
    }

    @Override
    public MultiTablesOptions getMultiTablesOptions() {
        return multiTablesOptions;
    }

    @Override
    public MultiSession getSession() {
        return session;
    }

    @Override
    public void bindListener(Listener listener) {
        // The session keeps the listener and calls it as it sends and retries batches.
        session.bindListener(listener);
    }

    @Override
    public void apply(Row... rows) throws IOException {
        // Rows must be ArrowRows, as made by createRow, because the session casts each one.
        session.apply(rows);
    }

    @Override
    public void flush() throws IOException {
        // Sends what is buffered and then commits the tables that hold server tokens; see
        // MultiSession.flush.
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
     * Session typed on MultiMutateRequest and MultiMutateResponse: it fills in the
     * request-specific hooks of AbstractSession and adds token collection plus a single
     * multi-table commit.
     */
    public static final class MultiSession
            extends AbstractSession<MultiStreamImpl, IngestionV2.MultiMutateRequest, IngestionV2.MultiMutateResponse> {
        /**
         * Each table's server token, from the successful answers of its MutateRequests, until it is committed.
         */
        private final Map<TableIdentifier, String> serverTokens = new ConcurrentHashMap<>();

        MultiSession(CZClient client, MultiStreamImpl stream, Options options) {
            // followingCallbacks receives MultiMutateResponse::getStatus, the overall status of
            // the whole multi request rather than each table's answer.
            super(client, stream, options, followingCallbacks(IngestionV2.MultiMutateResponse::getStatus));
        }

        /**
         * Before the inherited status handling runs, answer i is paired with request i, stopping
         * at the shorter list; for example, 3 requests and 2 answers record at most 2 tokens. Only
         * a SUCCESS answer with a non-empty token is kept, and a later token for the same table
         * replaces the earlier one.
         */
        @Override
        public Supplier<Void> reportLastRpcStatus(long batchId, int statusCode, IngestionV2.MultiMutateRequest request,
                                                  IngestionV2.MultiMutateResponse response, Supplier<Supplier<Void>> callback) throws IOException {
            // The worker answers the MutateRequests in the order they were sent.
            for (int i = 0; i < response.getMutateResponsesCount() && i < request.getMutateRequestsCount(); i++) {
                IngestionV2.MutateResponse answer = response.getMutateResponses(i);
                IngestionV2.TableIdentifier ident = request.getMutateRequests(i).getTableIdent();
                if (answer.getStatus().getCode() == IngestionV2.Code.SUCCESS && !answer.getServerToken().isEmpty()) {
                    // Keyed by TableIdentifier, so equal schema and table names from different
                    // batches share one entry.
                    serverTokens.put(new TableIdentifier(ident.getSchemaName(), ident.getTableName()), answer.getServerToken());
                }
            }
            return super.reportLastRpcStatus(batchId, statusCode, request, response, callback);
        }

        @Override
        protected Buffer.Type bufferType() {
            // Selects the MULTI buffer kind for this session's flusher.
            return Buffer.Type.MULTI;
        }

        @Override
        protected List<Table> reconnectTables() {
            // Each identifier from the options is looked up in the MultiTable; one whose table is
            // not in the cache becomes a null element in the list.
            return stream.getMultiTablesOptions().getAllTableIdentifiers().stream()
                    .map(id -> (Table) stream.getTable().getTable(id.schemaName, id.tableName)).collect(Collectors.toList());
        }

        @Override
        public StreamObserver<IngestionV2.MultiMutateRequest> buildStreamObserver(ManagedChannel channel, CallOptions callOptions,
                                                                                 StreamObserver<IngestionV2.MultiMutateResponse> observer) {
            // Opens a bidirectional multiMutate stream on the given channel, with answers
            // delivered to the observer.
            return IngestionWorkerServiceGrpc.newStub(channel).multiMutate(observer);
        }

        @Override
        public RequestMessage<IngestionV2.MultiMutateRequest> buildRequestMessage(IngestionV2.MultiMutateRequest request) {
            // The batch id is taken from the request itself.
            return RequestMessage.of(request, request.getBatchId());
        }

        @Override
        public ResponseMessage<IngestionV2.MultiMutateResponse> buildResponseMessage(IngestionV2.MultiMutateResponse response) {
            // The code is the numeric value of the overall status code, so an answer with no
            // status set yields 0, the protobuf enum default.
            return ResponseMessage.of(response, response.getBatchId(), response.getStatus().getCodeValue());
        }

        @Override
        public IngestionV2.MultiMutateResponse buildRetryResponseMessage(long requestId, IngestionV2.MultiMutateRequest request) {
            // A made-up answer for a request that must be retried: it carries the request id as
            // its batch id and STREAM_UNAVAILABLE, so it reads as a failed answer although no
            // worker sent it.
            return IngestionV2.MultiMutateResponse.newBuilder().setBatchId(requestId)
                    .setStatus(IngestionV2.ResponseStatus.newBuilder().setCode(IngestionV2.Code.STREAM_UNAVAILABLE)
                            .setErrorMessage("hit need retry exception. build retry response message"))
                    .build();
        }

        @Override
        public AbstractTask buildStreamTask(Session session, NotifyScheduledExecutorService retryThreadPool, AtomicInteger retryRequestCnt,
                                            Table table, ClientContext context, long internalMs, RetryMode retryMode,
                                            IngestionV2.MultiMutateRequest request, IngestionV2.MultiMutateResponse response,
                                            Supplier<ChannelManager.ChannelData<IngestionV2.MultiMutateRequest>> channelDataSupplier,
                                            RpcRequestCallback<IngestionV2.MultiMutateRequest> rpcRequestCallback, Listener listener) {
            // Only retryMode, the request and the shared serverTokens map carry per-request state
            // into the task; session, table and response are not passed on.
            return new MultiStreamTask(retryThreadPool, retryRequestCnt, context, internalMs, retryMode, request,
                    serverTokens, channelDataSupplier, rpcRequestCallback, listener);
        }

        @Override
        public AbstractTask buildFlushTask(long requestId, ClientContext clientContext, Buffer buffer,
                                           Supplier<ChannelManager.ChannelData<IngestionV2.MultiMutateRequest>> channelDataSupplier,
                                           RpcRequestCallback<IngestionV2.MultiMutateRequest> requestCallback, Listener listener) {
            // Like the retry task, the flush task gets the shared serverTokens map along with the
            // buffer to send.
            return new MultiFlushTask(requestId, clientContext, buffer, serverTokens, channelDataSupplier, requestCallback, listener);
        }

        @Override
        public void apply(Row... rows) throws IOException {
            // Checked before the first row and again after each wait, so a state change made while
            // waiting is seen before any row is added.
            validInitialize();
            for (Row row : rows) {
                // The lock is taken per row, not per call, so a commit or another writer can take
                // the monitor between the rows of one apply.
                synchronized (this) {
                    // a commit in progress holds new rows back
                    while (inCommit) {
                        try {
                            // The one-second timed wait rechecks inCommit even if no notify
                            // arrives. An interrupt aborts apply with an IOException, and rows
                            // added before it stay applied.
                            wait(1000);
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                        validInitialize();
                    }
                    ArrowRow arrowRow = (ArrowRow) row;
                    // Validation runs before any buffer is touched, so a bad row throws without
                    // changing the buffer.
                    arrowRow.validate();
                    // The buffer is asked with this row's allocation size before the row is added;
                    // if it reports full, it is sent first, and the null check below acquires
                    // another buffer if the send left none.
                    if (currentBuffer != null && currentBuffer.isFull(arrowRow.getRowAllocSize(), true)) {
                        sendOneRpcMessage();
                    }
                    if (currentBuffer == null) {
                        // Acquired lazily, so a session that has just sent its buffer holds none
                        // until the next row arrives.
                        currentBuffer = flusher.acquireBuffer();
                    }
                    currentBuffer.addOperation(arrowRow);
                    // Checked again with no extra size once the row is in, so a buffer that is now
                    // full is sent at once instead of waiting for the next row or flush.
                    if (currentBuffer.isFull(0, false)) {
                        sendOneRpcMessage();
                    }
                }
            }
        }

        @Override
        public void flush() throws IOException {
            // The buffered rows are sent first and the commit follows, both inside
            // runOrWaitInCommit.
            runOrWaitInCommit(() -> {
                super.flush();
                commitIfNeeded();
            });
        }

        /**
         * Commits the tables holding a server token in one commit; their tokens are dropped once it
         * has succeeded.
         */
        @Override
        public void commitIfNeeded() throws IOException {
            commitWithLock(() -> {
                // Works on a snapshot, so tokens put by answers that arrive during the commit stay
                // in serverTokens for the next one.
                Map<TableIdentifier, String> tokens = new HashMap<>(serverTokens);
                if (!tokens.isEmpty()) {
                    ClientContext context = client.getClientContext();
                    // One asyncCommit covers all the tables. Both lists come from the same
                    // HashMap, whose keySet and values iterate in the same order, so the i-th
                    // table matches the i-th token. checkCommitResult then checks the outcome by
                    // commit id.
                    long commitId = client.asyncCommit(context.instanceId(), context.workspace(),
                            new ArrayList<>(tokens.keySet()), new ArrayList<>(tokens.values()));
                    client.checkCommitResult(commitId);
                    LOG.info("Commit id {} of tables {} success.", commitId, tokens.keySet());
                    // forEach passes key and token, so this is the two-argument remove: a table
                    // whose token changed during the commit keeps the newer token. If
                    // checkCommitResult throws, this line is not reached and every token remains.
                    tokens.forEach(serverTokens::remove);
                }
            });
        }
    }
}
