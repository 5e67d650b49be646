/*
 * Turns a buffer of operations grouped by table into one MultiMutateRequest, with each table's
 * list becoming a MutateRequest that holds an Arrow-encoded data block. send stamps every
 * MutateRequest with its table's server token from a shared map read at send time, then writes the
 * request on a stream channel. The RPC callback receives this task's future and handles the
 * outcome. The listener is told after the send step.
 */
package com.elveria.platform.flusher.task;

import com.elveria.platform.arrow.ArrowRecordBatchWriter;
import com.elveria.platform.arrow.ArrowTable;
import com.elveria.platform.client.CZIgsContext;
import com.elveria.platform.client.RpcRequestCallback;
import com.elveria.platform.client.api.ArrowRow;
import com.elveria.platform.client.api.ClientContext;
import com.elveria.platform.client.api.Listener;
import com.elveria.platform.client.api.multi.TableIdentifier;
import com.elveria.platform.connection.ChannelManager;
import com.elveria.platform.flusher.buffer.Buffer;
import com.elveria.platform.metrics.NettyMemoryMetrics;
import com.elveria.platform.operator.WriteOperation;

import cz.calvadex.ingestion.Ingestion;
import cz.calvadex.ingestion.v2.IngestionV2;
import cz.shade.com.google.common.base.Preconditions;
import cz.shade.com.google.protobuf.ByteStringWrap;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Encodes the buffered rows of each table into an Arrow batch of its own, as ArrowFlushTask does
 * for one table, and sends them as the MutateRequests of one MultiMutateRequest. Each MutateRequest
 * carries its table's server token as held when it is sent.
 */
public class MultiFlushTask extends AbstractTask {

  protected final long batchId;
  private final ClientContext context;
  private final Buffer buffer;
  /**
   * Keyed by schema and table name only; instance and workspace are not part of the lookup.
   */
  private final Map<TableIdentifier, String> serverTokens;
  private final Supplier<ChannelManager.ChannelData<IngestionV2.MultiMutateRequest>> channelDataSupplier;
  private final RpcRequestCallback<IngestionV2.MultiMutateRequest> rpcRequestCallback;
  protected final Listener listener;

  public MultiFlushTask(
      long batchId, ClientContext context, Buffer buffer, Map<TableIdentifier, String> serverTokens,
      Supplier<ChannelManager.ChannelData<IngestionV2.MultiMutateRequest>> channelDataSupplier,
      RpcRequestCallback<IngestionV2.MultiMutateRequest> rpcRequestCallback, Listener listener) {
    this.batchId = batchId;
    this.context = context;
    this.buffer = buffer;
    this.serverTokens = serverTokens;
    this.channelDataSupplier = channelDataSupplier;
    this.rpcRequestCallback = rpcRequestCallback;
    this.listener = listener;
  }

  @Override
  public void callPrepare() throws Exception {
    // With false nothing is logged; the call only makes sure the shared allocator metrics object
    // exists before encoding starts.
    NettyMemoryMetrics.getInstance(false);
  }

  @Override
  public void callInternal() throws Exception {
    IngestionV2.MultiMutateRequest.Builder builder = IngestionV2.MultiMutateRequest.newBuilder().setBatchId(batchId);
    // One MutateRequest per table, in the iteration order of the map that getOperationMaps
    // returns.
    for (List<WriteOperation> operations : buffer.getOperationMaps().values()) {
      builder.addMutateRequests(buildMutateRequest(operations));
    }
    send(builder.build());
    // Skipped if encoding or the type check throws; stream write failures are caught inside send.
    listener.onApplyRpcSend();
  }

  private IngestionV2.MutateRequest buildMutateRequest(List<WriteOperation> operations) throws Exception {
    // Each list must be non-empty and hold ArrowRow operations of one ArrowTable, and the context
    // must be a CZIgsContext.
    ArrowTable table = (ArrowTable) operations.get(0).getTable();
    ArrowRecordBatchWriter writer = new ArrowRecordBatchWriter(table,
        ((CZIgsContext) context).isPooledAllocatorSupport(), operations.size());
    IngestionV2.DataBlock.Builder block = IngestionV2.DataBlock.newBuilder().setNumRows(operations.size());
    List<IngestionV2.OperationType> operationTypes;
    try {
      for (WriteOperation operation : operations) {
        writer.write((ArrowRow) operation);
      }
      writer.finish();
      operationTypes = writer.getOperationTypes();
      block.setIsSetBitmapsPayload(ByteStringWrap.wrap(writer.encodeIsSetBitMaps()))
          .setArrowPayload(ByteStringWrap.wrap(writer.encodeArrowRow()));
    } finally {
      // Closed even when a write or encode throws, so its memory is released on every path.
      writer.close();
    }
    // As in ArrowFlushTask: tables other than ACID take INSERT and INSERT_IGNORE rows only, sent
    // as one block type (INSERT when there are several rows).
    if (table.getIgsTableType() != Ingestion.IGSTableType.ACID) {
      Preconditions.checkArgument(operationTypes.stream().allMatch(type -> type == IngestionV2.OperationType.INSERT
          || type == IngestionV2.OperationType.INSERT_IGNORE), "Common & ClusterTable only support Insert Operation.");
      // For example, a type list of [INSERT_IGNORE] keeps INSERT_IGNORE, while [INSERT,
      // INSERT_IGNORE] or [INSERT_IGNORE, INSERT_IGNORE] go as INSERT. Any other type fails the
      // check with an IllegalArgumentException before anything is sent.
      block.setBlockOpType(operationTypes.size() == 1 ? operationTypes.get(0) : IngestionV2.OperationType.INSERT);
    } else {
      // ACID tables carry the whole type list the writer collected, in its order.
      block.setRowOpTypeList(IngestionV2.OperationTypeList.newBuilder().addAllOpTypes(operationTypes));
    }
    // User name, user id and token are set only with authentication; without it the account holds
    // just instance and workspace.
    IngestionV2.UserIdentifier.Builder user = IngestionV2.UserIdentifier.newBuilder()
        .setInstanceId(context.instanceId()).setWorkspace(context.workspace());
    IngestionV2.Account.Builder account = IngestionV2.Account.newBuilder();
    if (context.authentication()) {
      user.setUserName(context.userName());
      if (context.userId() != null) {
        user.setUserId(context.userId());
      }
      account.setToken(context.token());
    }
    // No server token here; send adds it, so a request built once can be resent with a newer
    // token.
    return IngestionV2.MutateRequest.newBuilder()
        .setBatchId(batchId)
        .setWriteTimestamp(System.currentTimeMillis())
        .setTableIdent(IngestionV2.TableIdentifier.newBuilder()
            .setInstanceId(context.instanceId())
            .setWorkspace(context.workspace())
            .setSchemaName(table.getSchemaName())
            .setTableName(table.getTableName()))
        .setAccount(account.setUserIdent(user))
        .setDataBlock(block)
        .build();
  }

  /**
   * Sets each MutateRequest's server token to its table's current one (or clears it), then sends
   * the request on a channel of the session.
   */
  protected void send(IngestionV2.MultiMutateRequest request) {
    IngestionV2.MultiMutateRequest.Builder builder = request.toBuilder();
    for (IngestionV2.MutateRequest.Builder mutateRequest : builder.getMutateRequestsBuilderList()) {
      String serverToken = serverTokens.get(new TableIdentifier(mutateRequest.getTableIdent().getSchemaName(),
          mutateRequest.getTableIdent().getTableName()));
      // A table without a token has any earlier one cleared, so a resent request never keeps a
      // token the map no longer holds.
      if (serverToken == null) {
        mutateRequest.clearServerToken();
      } else {
        mutateRequest.setServerToken(serverToken);
      }
    }
    request = builder.build();
    ChannelManager.ChannelData<IngestionV2.MultiMutateRequest> channelData = channelDataSupplier.get();
    rpcRequestCallback.setTargetHost(channelData.hostPort.toString());
    // As in a single-table flush, the callback comes first and any onNext exception goes to
    // onFailure; the future is not completed here.
    rpcRequestCallback.onSuccess(request, future);
    try {
      // gRPC forbids concurrent onNext calls on one StreamObserver, and several tasks may share a
      // channel.
      synchronized (channelData.streamObserver) {
        channelData.streamObserver.onNext(request);
      }
    } catch (Throwable t) {
      rpcRequestCallback.onFailure(request, future, t);
    }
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
