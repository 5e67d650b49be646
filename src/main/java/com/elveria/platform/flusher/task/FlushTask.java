/*
 * Builds one DataMutateRequest from a buffer of row operations and writes it on a stream channel
 * fetched at send time. The rows are Kudu-encoded twice, once on the table's full schema and once
 * on its key schema. The RPC callback receives the request and this task's future before the write
 * and handles the outcome; only an empty buffer completes the future here. Either way the listener
 * is told once that the send step has run.
 */
package com.elveria.platform.flusher.task;

import com.elveria.platform.client.RpcRequestCallback;
import com.elveria.platform.client.Table;
import com.elveria.platform.client.api.ClientContext;
import com.elveria.platform.client.api.Listener;
import com.elveria.platform.connection.ChannelManager;
import com.elveria.platform.flusher.buffer.Buffer;
import com.elveria.platform.operator.OperationsEncoder;

import cz.calvadex.ingestion.Ingestion;
import cz.shade.org.apache.kudu.RowOperations;
import cz.shade.scala.Tuple2;

import java.util.function.Supplier;

/**
 * Encodes every buffered KuduRow into Kudu row operations and sends them as one DataMutateRequest
 * (the field set StreamTask rebuilds on retry) on a shared stream.
 */
public class FlushTask extends AbstractTask {

  private final long batchId;
  private final ClientContext context;
  private final Buffer buffer;
  /**
   * Called once per non-empty flush, so the channel is picked when the request is sent.
   */
  private final Supplier<ChannelManager.ChannelData<Ingestion.DataMutateRequest>> channelDataSupplier;
  private final RpcRequestCallback<Ingestion.DataMutateRequest> rpcRequestCallback;
  private final Listener listener;

  public FlushTask(long batchId, ClientContext context, Buffer buffer,
                   Supplier<ChannelManager.ChannelData<Ingestion.DataMutateRequest>> channelDataSupplier,
                   RpcRequestCallback<Ingestion.DataMutateRequest> rpcRequestCallback, Listener listener) {
    this.batchId = batchId;
    this.context = context;
    this.buffer = buffer;
    this.channelDataSupplier = channelDataSupplier;
    this.rpcRequestCallback = rpcRequestCallback;
    this.listener = listener;
  }

  @Override
  public void callInternal() throws Exception {
    if (!buffer.isEmpty()) {
      // Every operation is a row of the first operation's table.
      Table table = buffer.getOperations().get(0).getTable();
      // Both results come from the same list in the same order, so row i of the key operations is
      // row i of the full ones.
      Tuple2<RowOperations.RowOperationsPB, RowOperations.RowOperationsPB> pbData =
          OperationsEncoder.encodeOperations(buffer.getOperations());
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
          .setBucketsCount(table.getBucketsNum())
          .addAllKeyNames(table.getSchema().getKeyIndexMap().keySet())
          .addAllSortNames(table.getSchema().getSortIndexMap().keySet())
          .setBatchCount(buffer.getCurrentLines())
          .setIsDispatch(false);
      // Token and account go in only with authentication; the user id is optional.
      if (context.authentication()) {
        Ingestion.Account.Builder accountBuilder = Ingestion.Account.newBuilder().setUserName(context.userName());
        if (context.userId() != null) {
          accountBuilder.setUserId(context.userId());
        }
        builder.setToken(context.token()).setAccount(accountBuilder.build());
      }
      Ingestion.DataMutateRequest request = builder.build();
      ChannelManager.ChannelData<Ingestion.DataMutateRequest> channelData = channelDataSupplier.get();
      rpcRequestCallback.setTargetHost(channelData.hostPort.toString());
      // The callback gets the request and future before the write. If onNext throws, onFailure
      // gets the same pair, and the future is not completed here.
      rpcRequestCallback.onSuccess(request, future);
      try {
        // gRPC forbids concurrent onNext calls on one StreamObserver, and a channel may serve
        // several tasks, so writes are serialized on it.
        synchronized (channelData.streamObserver) {
          channelData.streamObserver.onNext(request);
        }
      } catch (Throwable t) {
        rpcRequestCallback.onFailure(request, future, t);
      }
    } else {
      // Nothing to send: the future succeeds with true and no channel is fetched.
      future.complete(true);
    }
    // Runs for empty buffers and failed writes too.
    listener.onApplyRpcSend();
  }

  @Override
  public long getId() {
    return batchId;
  }

  @Override
  public Buffer getBuffer() {
    return buffer;
  }
}
