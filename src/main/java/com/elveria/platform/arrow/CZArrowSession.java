/*
 * Session that streams Arrow rows to the ingestion worker's mutate RPC and, for tables that
 * require commit, commits what was written. apply packs rows into a buffer taken from the flusher
 * and sends a batch whenever the buffer fills. Successful responses carry a server token, which
 * reportLastRpcStatus stores on the stream. flush, forceFlush and the timer flush buffered data
 * through the superclass, then commitIfNeeded sends an async commit with that token, checks its
 * result and clears the token. The shouldFlush flag records whether rows arrived since the last
 * commit, and it is restored when a flush or commit throws.
 */
package com.elveria.platform.arrow;

import com.elveria.platform.client.AbstractSession;
import com.elveria.platform.client.CZClient;
import com.elveria.platform.client.RpcCallback;
import com.elveria.platform.client.RpcCallbackFactory;
import com.elveria.platform.client.RpcRequestCallback;
import com.elveria.platform.client.RpcResponseHandler;
import com.elveria.platform.client.Session;
import com.elveria.platform.client.Table;
import com.elveria.platform.client.api.ArrowRow;
import com.elveria.platform.client.api.ArrowStream;
import com.elveria.platform.client.api.ClientContext;
import com.elveria.platform.client.api.Listener;
import com.elveria.platform.client.api.Options;
import com.elveria.platform.client.api.RetryMode;
import com.elveria.platform.client.api.Row;
import com.elveria.platform.client.api.multi.TableIdentifier;
import com.elveria.platform.client.message.RequestMessage;
import com.elveria.platform.client.message.ResponseMessage;
import com.elveria.platform.client.message.arrow.ArrowRequestMessage;
import com.elveria.platform.client.message.arrow.ArrowResponseMessage;
import com.elveria.platform.client.proxy.RpcProxy;
import com.elveria.platform.common.CZException;
import com.elveria.platform.common.NotifyScheduledExecutorService;
import com.elveria.platform.connection.ChannelManager;
import com.elveria.platform.flusher.buffer.Buffer;
import com.elveria.platform.flusher.task.AbstractTask;
import com.elveria.platform.flusher.task.ArrowFlushTask;
import com.elveria.platform.flusher.task.ArrowStreamTask;
import com.elveria.platform.util.Util;

import cz.calvadex.ingestion.v2.IngestionV2;
import cz.calvadex.ingestion.v2.IngestionWorkerServiceGrpc;
import cz.shade.io.grpc.CallCredentials;
import cz.shade.io.grpc.CallOptions;
import cz.shade.io.grpc.ManagedChannel;
import cz.shade.io.grpc.Metadata;
import cz.shade.io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public final class CZArrowSession extends AbstractSession<ArrowStream, IngestionV2.MutateRequest, IngestionV2.MutateResponse> {

    /**
     * Set by apply for every accepted row. It is read and cleared in one locked step, so a row
     * that arrives during a flush sets it again for the next round.
     */
    private volatile boolean shouldFlush = false;

    private CZArrowSession(RpcProxy client, final ArrowStream stream, final Options options) {
        // Responses pass through the handler below, which routes them to a retry-aware callback by
        // status code.
        super(client, stream, options, new RpcCallbackFactory<RequestMessage<IngestionV2.MutateRequest>, ResponseMessage<IngestionV2.MutateResponse>>() {
            @Override
            public RpcCallback<RequestMessage<IngestionV2.MutateRequest>, ResponseMessage<IngestionV2.MutateResponse>>
            buildRpcResponseCallback(Session session, Options options) {
                return new ArrowRpcResponseRetryCallback(session, options);
            }

            @Override
            public RpcResponseHandler<RequestMessage<IngestionV2.MutateRequest>, ResponseMessage<IngestionV2.MutateResponse>>
            buildResponseHandler(Session session) {
                return new RpcResponseHandler<RequestMessage<IngestionV2.MutateRequest>, ResponseMessage<IngestionV2.MutateResponse>>(session) {
                    @Override
                    public void handleCallback(RpcCallback<RequestMessage<IngestionV2.MutateRequest>, ResponseMessage<IngestionV2.MutateResponse>> responseCallback
                            , RequestMessage<IngestionV2.MutateRequest> req, ResponseMessage<IngestionV2.MutateResponse> resp) {
                        // Any code other than SUCCESS becomes a failure carrying a CZException
                        // with the response status text.
                        if (resp.getStatusCode() == IngestionV2.Code.SUCCESS.getNumber()) {
                            responseCallback.onSuccess(req, resp);
                        } else {
                            responseCallback.onFailure(req, resp, new CZException(resp.getOriginal().getStatus().toString()));
                        }
                    }
                };
            }
        });
    }

    public static CZArrowSession build(final CZClient czClient, final ArrowStream stream, final Options options) {
        return new CZArrowSession(czClient, stream, options);
    }

    @Override
    public Supplier<Void> reportLastRpcStatus(long batchId, int statusCode, IngestionV2.MutateRequest request, IngestionV2.MutateResponse response,
                                              Supplier<Supplier<Void>> callback) throws IOException {
        // The token is kept only from successful responses of commit-requiring tables; the commit
        // later sends it back.
        if (response.getStatus().getCode() ==IngestionV2.Code.SUCCESS && getStream().getTable().isRequireCommit()) {
            getStream().safeSetServerToken(response.getServerToken());
        }
        return super.reportLastRpcStatus(batchId, statusCode, request, response, callback);
    }

    @Override
    public StreamObserver<IngestionV2.MutateRequest> buildStreamObserver(ManagedChannel channel,
                                                                         CallOptions callOptions,
                                                                         StreamObserver<IngestionV2.MutateResponse> streamObserver) {
        IngestionWorkerServiceGrpc.IngestionWorkerServiceStub stub = IngestionWorkerServiceGrpc.newStub(channel);
        // Each call option is copied onto the stub only when it is set; otherwise the stub's
        // defaults stay in place.
        if (null != callOptions.getDeadline()) {
            stub = stub.withDeadline(callOptions.getDeadline());
        }
        if (null != callOptions.getCompressor()) {
            stub = stub.withCompression(callOptions.getCompressor());
        }
        if (null != callOptions.getMaxInboundMessageSize()) {
            stub = stub.withMaxInboundMessageSize(callOptions.getMaxInboundMessageSize());
        }
        if (null != callOptions.getMaxOutboundMessageSize()) {
            stub = stub.withMaxOutboundMessageSize(callOptions.getMaxOutboundMessageSize());
        }

        // Credentials are used here only to attach a stream-id header derived from sessionId to
        // each call's metadata.
        stub = stub.withCallCredentials(new CallCredentials() {
            @Override
            public void applyRequestMetadata(RequestInfo requestInfo, Executor executor, MetadataApplier metadataApplier) {
                Metadata streamIdMetadata = new Metadata();
                streamIdMetadata.put(Metadata.Key.of(ChannelManager.RPC_CLIENT_STREAM_ID, Metadata.ASCII_STRING_MARSHALLER), Util.generateStreamId(sessionId));
                metadataApplier.apply(streamIdMetadata);
                LOG.info("session {} apply request metadata with streamId {}",
                        sessionId, streamIdMetadata);
            }

            @Override
            public void thisUsesUnstableApi() {
                // ignore
            }
        });
        return stub.mutate(streamObserver);
    }

    @Override
    public RequestMessage<IngestionV2.MutateRequest> buildRequestMessage(IngestionV2.MutateRequest request) {
        return new ArrowRequestMessage(request);
    }

    @Override
    public ResponseMessage<IngestionV2.MutateResponse> buildResponseMessage(IngestionV2.MutateResponse response) {
        return new ArrowResponseMessage(response);
    }

    @Override
    public IngestionV2.MutateResponse buildRetryResponseMessage(long requestId, IngestionV2.MutateRequest request) {
        // Synthetic reply for a request that has to be retried. It carries batch id requestId,
        // status STREAM_UNAVAILABLE and one FAILED row status per row; for a 3-row block that is
        // row indexes 0, 1 and 2.
        IngestionV2.MutateResponse.Builder builder = IngestionV2.MutateResponse.newBuilder().setBatchId(requestId);
        builder.setStatus(IngestionV2.ResponseStatus.newBuilder().setCode(IngestionV2.Code.STREAM_UNAVAILABLE).build());
        builder.setNumRows(request.getDataBlock().getNumRows());
        for (int i = 0; i < request.getDataBlock().getNumRows(); i++) {
            IngestionV2.MutateRowStatus mutateRowStatus = IngestionV2.MutateRowStatus.newBuilder()
                    .setRowIndex(i)
                    .setCode(IngestionV2.Code.FAILED)
                    .setErrorMessage("hit need retry exception. build retry response message")
                    .build();
            builder.addRowStatusList(mutateRowStatus);
        }
        return builder.build();
    }

    @Override
    public AbstractTask buildStreamTask(Session session, NotifyScheduledExecutorService retryThreadPool, AtomicInteger retryRequestCnt,
                                        Table table, ClientContext context, long internalMs, RetryMode retryMode,
                                        IngestionV2.MutateRequest request, IngestionV2.MutateResponse response,
                                        Supplier<ChannelManager.ChannelData<IngestionV2.MutateRequest>> channelDataSupplier,
                                        RpcRequestCallback<IngestionV2.MutateRequest> rpcRequestCallback, Listener listener) {
        return new ArrowStreamTask(session, retryThreadPool, retryRequestCnt, context, internalMs, retryMode,
                request, response, channelDataSupplier, rpcRequestCallback, listener);
    }

    @Override
    public AbstractTask buildFlushTask(long requestId, ClientContext clientContext, Buffer buffer,
                                       Supplier<ChannelManager.ChannelData<IngestionV2.MutateRequest>> channelDataSupplier,
                                       RpcRequestCallback<IngestionV2.MutateRequest> requestCallback, Listener listener) {
        // The flush task receives the server token as it stands when the task is built.
        return new ArrowFlushTask(requestId, clientContext, buffer, stream.getServerToken(), channelDataSupplier, requestCallback, listener);
    }

    @Override
    protected void timerTriggerAction() throws IOException {
        runOrWaitInCommit(() -> {
            boolean needFlush;
            // The flag is taken and cleared before flushing, so rows added during the flush set it
            // again instead of being lost.
            synchronized (this) {
                needFlush = shouldFlush;
                shouldFlush = false;
            }
            try {
                super.flush();
                // The commit runs only after super.flush returns without throwing.
                commitIfNeeded(needFlush);
            } catch (IOException | RuntimeException e) {
                // Restoring the flag makes the next flush or timer tick try the commit again.
                restoreShouldFlush(needFlush);
                throw e;
            }
        });
    }

    @Override
    public void commitIfNeeded() throws IOException {
        boolean needFlush;
        synchronized (this) {
            needFlush = shouldFlush;
            shouldFlush = false;
        }
        try {
            this.commitIfNeeded(needFlush);
        } catch (IOException | RuntimeException e) {
            restoreShouldFlush(needFlush);
            throw e;
        }
    }

    public void commitIfNeeded(boolean needFlush) throws IOException {
        commitWithLock(() -> {
            // With no client or stream there is nothing to commit, and the call returns quietly.
            if (client == null || stream == null) {
                return;
            }
            ArrowTable table = stream.getTable();
            // A commit is sent only for commit-requiring tables that accepted rows since the last
            // commit.
            if (table.isRequireCommit() && needFlush) {
                ClientContext context = client.getClientContext();
                long commitId = client.asyncCommit(context.instanceId(), context.workspace(),
                        Arrays.asList(new TableIdentifier(table.getSchemaName(), table.getTableName())),
                        Arrays.asList(stream.getServerToken() == null? "": stream.getServerToken()));
                LOG.info("Async commit id: {}.", commitId);
                client.checkCommitResult(commitId);
                LOG.info("Commit id {} success.", commitId);
                // Clearing the token after success makes the next commit use only tokens from
                // later responses.
                stream.safeSetServerToken(null, true);
            }
        });
    }

    @Override
    public boolean memorySupport() {
        return true;
    }

    @Override
    public long doSpill() {
        // Reports the buffer's memory usage measured before sending, or 0 when no buffer is open.
        int currentMemoryUsage = 0;
        synchronized (this) {
            if (currentBuffer != null) {
                currentMemoryUsage = currentBuffer.getMemoryUsage();
                try {
                    sendOneRpcMessage();
                } catch (IOException ioe) {
                    // doSpill cannot throw IOException, so a send failure is wrapped unchecked.
                    throw new RuntimeException(ioe);
                }
            }
        }
        return currentMemoryUsage;
    }

    @Override
    public void apply(final Row... rows) throws IOException {
        // Checked once up front and again inside the lock, because the session may change state
        // while this thread waits.
        validInitialize();
        for (final Row row : rows) {
            synchronized (this) {
                // wait releases the lock and wakes at least every second to recheck inCommit; an
                // interrupt or failed validity check becomes an IOException.
                while (inCommit) {
                    try {
                        validInitialize();
                        // query in commit phase, need wait until commit complete
                        wait(1000);
                    } catch (final Throwable t) {
                        throw new IOException(t);
                    }
                }
                validInitialize();
                // Every row must be an ArrowRow; any other Row type makes the cast throw
                // ClassCastException.
                ArrowRow arrowRow = (ArrowRow) row;
                arrowRow.validate();
                // 考虑内存超限，先将请求发送出去并释放掉对应内存。
                int byteSize = arrowRow.getRowAllocSize();
                // The isFull call with flag true decides whether the pending batch is sent before
                // this row is added, so the row goes into a fresh buffer.
                if (currentBuffer != null && currentBuffer.isFull(byteSize, true)) {
                    sendOneRpcMessage();
                }
                if (currentBuffer == null) {
                    // Buffers are acquired lazily, only when a row actually needs one.
                    currentBuffer = flusher.acquireBuffer();
                    rowPoolSupportIfNeed(currentBuffer);
                }
                // Set before the row is added, so any later flush also commits it.
                shouldFlush = true;
                // The isFull call with flag false decides whether the batch is sent right after
                // this row is added.
                if (currentBuffer.isFull(byteSize, false)) {
                    // buffer is full after this row: add it and send the batch
                    currentBuffer.addOperation(arrowRow);
                    sendOneRpcMessage();
                } else {
                    currentBuffer.addOperation(arrowRow);
                }
            }
        }
    }

    @Override
    public void flush() throws IOException {
        runOrWaitInCommit(() -> {
            boolean needFlush = false;
            synchronized (CZArrowSession.this) {
                needFlush = shouldFlush;
                shouldFlush = false;
            }
            try {
                super.flush();
                commitIfNeeded(needFlush);
            } catch (IOException | RuntimeException e) {
                restoreShouldFlush(needFlush);
                throw e;
            }
        });
    }

    /**
     * A flush or commit that failed leaves its rows uncommitted, so the next flush commits them.
     */
    private synchronized void restoreShouldFlush(boolean needFlush) {
        // OR rather than assignment keeps a true value set by rows that arrived after the flag was
        // cleared.
        shouldFlush |= needFlush;
    }

    /**
     * Commits even when no rows arrived and leaves shouldFlush untouched, so a later flush may
     * commit again.
     */
    public void forceFlush() throws IOException {
        runOrWaitInCommit(() -> {
            super.flush();
            commitIfNeeded(true);
        });
    }
}
