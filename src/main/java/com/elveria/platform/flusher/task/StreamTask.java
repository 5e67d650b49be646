/*
 * Delays and resends a failed write request, as a task whose batch id is taken from that request.
 * callInternal schedules one job on the retry pool that runs after internalMs milliseconds. In
 * BATCH_REQUEST_MODE the job resends the original request; otherwise it builds a new request from
 * only the error rows of the failed response. Each send takes fresh channel data from the
 * supplier, records the target host on the callback, then writes to that channel's stream. The
 * shared retry counter is decremented both when the job ends and in skipCall, and the finished job
 * also notifies the listener.
 */
package com.elveria.platform.flusher.task;

import com.elveria.platform.client.RpcRequestCallback;
import com.elveria.platform.client.Session;
import com.elveria.platform.client.Table;
import com.elveria.platform.client.api.ClientContext;
import com.elveria.platform.client.api.FailureMessage;
import com.elveria.platform.client.api.Listener;
import com.elveria.platform.client.api.Message;
import com.elveria.platform.client.api.RetryMode;
import com.elveria.platform.client.api.Row;
import com.elveria.platform.common.NotifyScheduledExecutorService;
import com.elveria.platform.connection.ChannelManager;
import com.elveria.platform.flusher.buffer.Buffer;
import com.elveria.platform.operator.OperationsEncoder;
import com.elveria.platform.operator.WriteOperation;

import cz.calvadex.ingestion.Ingestion;
import cz.shade.org.apache.kudu.RowOperations;
import cz.shade.scala.Tuple2;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class StreamTask extends AbstractTask {

    private NotifyScheduledExecutorService retryThreadPool;
    /**
     * Shared count of pending retries; this task decrements it when its scheduled job ends and
     * also in skipCall.
     */
    private AtomicInteger retryRequestCnt;
    private Session session;
    private long batchId;
    private Table table;
    private ClientContext context;
    /**
     * Delay in milliseconds before the retry job runs.
     */
    private long internalMs;
    /**
     * Chooses between resending the whole stored request and resending only its error rows.
     */
    private RetryMode retryMode;
    private Ingestion.DataMutateRequest request;
    /**
     * Server response to the failed request; in row mode it supplies the error rows.
     */
    private Ingestion.DataMutateResponse response;
    /**
     * Queried when the job runs, not at construction, so the retry uses whatever channel the
     * supplier returns once the delay has passed.
     */
    private Supplier<ChannelManager.ChannelData<Ingestion.DataMutateRequest>> channelDataSupplier;
    private RpcRequestCallback<Ingestion.DataMutateRequest> rpcRequestCallback;
    private Listener listener;

    public StreamTask(Session session, NotifyScheduledExecutorService retryThreadPool, AtomicInteger retryRequestCnt, Table table, ClientContext context, long internalMs, RetryMode retryMode, Ingestion.DataMutateRequest request, Ingestion.DataMutateResponse response, Supplier<ChannelManager.ChannelData<Ingestion.DataMutateRequest>> channelDataSupplier, RpcRequestCallback<Ingestion.DataMutateRequest> rpcRequestCallback, Listener listener) {
        // The id is copied from the original request, so getId and any rebuilt request keep the
        // same batch id.
        this.batchId = request.getBatchId();
        this.table = table;
        this.context = context;
        this.session = session;
        this.retryRequestCnt = retryRequestCnt;
        this.retryThreadPool = retryThreadPool;
        this.internalMs = internalMs;
        this.retryMode = retryMode;
        this.request = request;
        this.response = response;
        this.channelDataSupplier = channelDataSupplier;
        this.rpcRequestCallback = rpcRequestCallback;
        this.listener = listener;
    }

    @Override
    public long getId() {
        return batchId;
    }

    @Override
    public Buffer getBuffer() {
        // Returns null: the retry carries its data in the stored request instead of a buffer.
        return null;
    }

    @Override
    public CompletableFuture<?> skipCall(Throwable t) {
        // The counter is decremented in finally, so it drops even when the superclass skip throws.
        try {
            return super.skipCall(t);
        } finally {
            retryRequestCnt.decrementAndGet();
        }
    }

    @Override
    public void callInternal() throws Exception {
        // Returns right after scheduling; the send and the completion of future happen later on a
        // retry pool thread.
        retryThreadPool.schedule(() -> {
            try {
                // 这里触发重试
                if (retryMode == RetryMode.BATCH_REQUEST_MODE) {
                    // 批次重试
                    ChannelManager.ChannelData<Ingestion.DataMutateRequest> channelData = channelDataSupplier.get();
                    rpcRequestCallback.setTargetHost(channelData.hostPort.toString());
                    // The callback gets the request and future before the write; if the write
                    // throws, onFailure receives the same pair with the error.
                    rpcRequestCallback.onSuccess(request, future);
                    try {
                        // Locking the observer keeps this write from interleaving with writes from
                        // any other thread that locks the same observer.
                        synchronized (channelData.streamObserver) {
                            channelData.streamObserver.onNext(request);
                        }
                    } catch (Throwable t) {
                        rpcRequestCallback.onFailure(request, future, t);
                    }
                } else {
                    // 行级重试
                    Message message = new FailureMessage(session.getSessionId(), table, request, response);
                    List<Row> rows = message.getErrorRows();
                    if (rows != null && !rows.isEmpty()) {
                        List<WriteOperation> operations = rows.stream().map(Row::getWriteOperation).collect(Collectors.toList());
                        // Encoding returns two row-operation payloads: _1 goes into rowOperations
                        // and _2 into keyRowOperations.
                        Tuple2<RowOperations.RowOperationsPB, RowOperations.RowOperationsPB> pbData = OperationsEncoder.encodeOperations(operations);
                        // The rebuilt request keeps the original batch id but gets a fresh write
                        // timestamp, the table's current schema data, and a batch count equal to
                        // the error-row count; for example, 3 failed rows give setBatchCount(3).
                        Ingestion.DataMutateRequest.Builder builder = Ingestion.DataMutateRequest.newBuilder()
                                .setBatchId(batchId)
                                .setInstanceId(context.instanceId())
                                .setWorkspace(context.workspace())
                                .setWriteTimestamp(System.currentTimeMillis())
                                .setSchemaName(table.getSchemaName())
                                .setTableName(table.getTableName())
                                .setTableType(table.getIgsTableType())
                                .setSchema(table.getMeta())
                                .setSchemaPb(table.getSchemaPB())
                                .setRowOperations(pbData._1)
                                .setKeySchemaPb(table.getKeySchemaPB())
                                .setKeyRowOperations(pbData._2)
                                .setBucketsCount(table.getBucketsNum()).addAllKeyNames(table.getSchema().getKeyIndexMap().keySet()).addAllSortNames(table.getSchema().getSortIndexMap().keySet()).setBatchCount(rows.size())
                                .setIsDispatch(false);
                        // Credentials are attached only when authentication is on; the user id is
                        // optional and left unset when null.
                        if (context.authentication()) {
                            Ingestion.Account.Builder accountBuilder = Ingestion.Account.newBuilder();
                            accountBuilder.setUserName(context.userName());
                            if (context.userId() != null) {
                                accountBuilder.setUserId(context.userId());
                            }
                            builder.setToken(context.token()).setAccount(accountBuilder.build());
                        }
                        // This local shadows the request field, so the callback and stream get the
                        // rebuilt request while the field keeps the original.
                        Ingestion.DataMutateRequest request = builder.build();
                        ChannelManager.ChannelData<Ingestion.DataMutateRequest> channelData = channelDataSupplier.get();
                        rpcRequestCallback.setTargetHost(channelData.hostPort.toString());
                        rpcRequestCallback.onSuccess(request, future);
                        try {
                            synchronized (channelData.streamObserver) {
                                channelData.streamObserver.onNext(request);
                            }
                        } catch (Throwable t) {
                            rpcRequestCallback.onFailure(request, future, t);
                        }
                    } else {
                        // With no error rows there is nothing to resend, so the future completes
                        // with true and no send happens.
                        future.complete(true);
                    }
                }
            } catch (Throwable t) {
                // Covers failures before the send, such as building the message or encoding rows;
                // failures during the stream write go to the callback instead.
                future.completeExceptionally(t);
            } finally {
                // Runs on every path of the job, so the counter and listener are updated whether
                // the retry sent, had nothing to send, or threw.
                retryRequestCnt.decrementAndGet();
                listener.onRetryTrigger();
            }
        }, internalMs, TimeUnit.MILLISECONDS);
    }
}
