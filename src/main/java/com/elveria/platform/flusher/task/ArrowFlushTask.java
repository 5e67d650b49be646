/*
 * Turns a buffer of Arrow rows for one table into a single MutateRequest and writes it to an
 * ingestion stream. The rows are encoded by an ArrowRecordBatchWriter into an Arrow payload,
 * is-set bitmaps and per-row operation types. The request is then built from the context, table
 * identity and optional server and auth tokens. The RPC callback receives the request and this
 * task's future before the request is sent, and send failures go to that callback. An empty buffer
 * completes the future with true without sending.
 */
package com.elveria.platform.flusher.task;

import com.elveria.platform.arrow.ArrowRecordBatchWriter;
import com.elveria.platform.arrow.ArrowTable;
import com.elveria.platform.client.CZIgsContext;
import com.elveria.platform.client.RpcRequestCallback;
import com.elveria.platform.client.api.ArrowRow;
import com.elveria.platform.client.api.ClientContext;
import com.elveria.platform.client.api.Listener;
import com.elveria.platform.connection.ChannelManager;
import com.elveria.platform.flusher.buffer.Buffer;
import com.elveria.platform.metrics.NettyMemoryMetrics;
import com.elveria.platform.operator.WriteOperation;

import cz.calvadex.ingestion.Ingestion;
import cz.calvadex.ingestion.v2.IngestionV2;
import cz.shade.com.google.common.base.Preconditions;
import cz.shade.com.google.protobuf.ByteStringWrap;
import cz.shade.scala.Tuple2;

import java.util.List;
import java.util.function.Supplier;

public class ArrowFlushTask extends AbstractTask {

  private long batchId;
  private ClientContext context;
  private Buffer buffer;
  private String serverToken;
  private Supplier<ChannelManager.ChannelData<IngestionV2.MutateRequest>> channelDataSupplier;
  private RpcRequestCallback<IngestionV2.MutateRequest> rpcRequestCallback;
  private Listener listener;
  /**
   * Read from the context at construction, which must be a CZIgsContext or the cast fails.
   */
  private boolean pooledAllocatorSupport;

  public ArrowFlushTask(
    long batchId, ClientContext context, Buffer buffer, String serverToken,
    Supplier<ChannelManager.ChannelData<IngestionV2.MutateRequest>> channelDataSupplier,
    RpcRequestCallback<IngestionV2.MutateRequest> rpcRequestCallback,
    Listener listener) {
    super();
    this.batchId = batchId;
    this.context = context;
    this.buffer = buffer;
    this.serverToken = serverToken;
    this.channelDataSupplier = channelDataSupplier;
    this.rpcRequestCallback = rpcRequestCallback;
    this.listener = listener;
    this.pooledAllocatorSupport = ((CZIgsContext) context).isPooledAllocatorSupport();
  }

  @Override
  public void callPrepare() throws Exception {
    NettyMemoryMetrics.getInstance(false);
  }

  @Override
  public void callInternal() throws Exception {
    // An empty buffer sends nothing and completes at once, but the listener below is still
    // notified.
    if (!buffer.isEmpty()) {
      // The first operation's table is used for the whole batch, and every operation is cast to
      // ArrowRow when written.
      ArrowTable table = (ArrowTable) buffer.getOperations().get(0).getTable();
      int numRows = buffer.getCurrentLines();
      List<WriteOperation> operationList = buffer.getOperations();
      ArrowRecordBatchWriter recordBatchWriter = new ArrowRecordBatchWriter(
          table,
          pooledAllocatorSupport,
          buffer.getCurrentLines()
      );
      List<IngestionV2.OperationType> operationTypes;
      byte[] isSetBitMap;
      byte[] arrowPayload;
      try {
        for (WriteOperation writeOperation : operationList) {
          recordBatchWriter.write((ArrowRow) writeOperation);
        }
        // finish must run before the operation types, bitmaps and payload are read.
        recordBatchWriter.finish();
        operationTypes = recordBatchWriter.getOperationTypes();
        isSetBitMap = recordBatchWriter.encodeIsSetBitMaps();
        arrowPayload = recordBatchWriter.encodeArrowRow();
      } finally {
        // The writer is closed even if a row fails to encode; the exception then propagates to
        // call, which fails the future.
        recordBatchWriter.close();
      }
      // Base account with instance and workspace only; it is rebuilt below when authentication is
      // on.
      IngestionV2.Account account = IngestionV2.Account.newBuilder()
          .setUserIdent(IngestionV2.UserIdentifier.newBuilder()
              .setInstanceId(context.instanceId())
              .setWorkspace(context.workspace())
              .build())
          .build();
      IngestionV2.MutateRequest.Builder requestBuilder = IngestionV2.MutateRequest.newBuilder()
          .setBatchId(batchId)
          .setWriteTimestamp(System.currentTimeMillis())
          .setTableIdent(IngestionV2.TableIdentifier.newBuilder()
              .setInstanceId(context.instanceId())
              .setWorkspace(context.workspace())
              .setSchemaName(table.getSchemaName())
              .setTableName(table.getTableName())
              .build())
          .setAccount(account);
      // Protobuf builder setters reject null, so the token is set only when present.
      if (serverToken != null) {
        requestBuilder.setServerToken(serverToken);
      }
      IngestionV2.DataBlock.Builder dataBlockBuilder = IngestionV2.DataBlock.newBuilder()
          .setArrowPayload(ByteStringWrap.wrap(arrowPayload))
          .setIsSetBitmapsPayload(ByteStringWrap.wrap(isSetBitMap))
          .setNumRows(numRows);
      // ACID tables send one operation-type list. Other tables may hold only INSERT and
      // INSERT_IGNORE rows (the same thing without keys), sent as one block type: INSERT when mixed.
      // Anything else makes checkArgument throw and fails the task.
      Tuple2<Class, ?> tuple2 = buildOpTypeInfo(operationTypes, table.getIgsTableType());
      // The class tag in the tuple selects which data block field the value goes into.
      if (tuple2._1 == IngestionV2.OperationType.class) {
        dataBlockBuilder.setBlockOpType((IngestionV2.OperationType) tuple2._2);
      } else {
        dataBlockBuilder.setRowOpTypeList((IngestionV2.OperationTypeList) tuple2._2);
      }
      requestBuilder.setDataBlock(dataBlockBuilder.build());
      // With authentication, the account gains the user name, the user id when present, and the
      // token.
      if (context.authentication()) {
        IngestionV2.UserIdentifier.Builder userIdentifierBuilder = IngestionV2.UserIdentifier.newBuilder()
            .setInstanceId(context.instanceId())
            .setWorkspace(context.workspace())
            .setUserName(context.userName());
        if (context.userId() != null) {
          userIdentifierBuilder.setUserId(context.userId());
        }
        IngestionV2.Account.Builder accountBuilder = account.toBuilder();
        accountBuilder.setUserIdent(userIdentifierBuilder.build());
        accountBuilder.setToken(context.token());
        requestBuilder.setAccount(accountBuilder.build());
      }
      IngestionV2.MutateRequest request = requestBuilder.build();
      // The channel is picked at send time, and its host is recorded on the callback.
      ChannelManager.ChannelData<IngestionV2.MutateRequest> channelData = channelDataSupplier.get();
      rpcRequestCallback.setTargetHost(channelData.hostPort.toString());
      // The callback gets the request and future before the request goes out; the future is not
      // completed here.
      rpcRequestCallback.onSuccess(request, future);
      try {
        // Writes to the channel's stream observer are serialized by locking on it.
        synchronized (channelData.streamObserver) {
          channelData.streamObserver.onNext(request);
        }
      } catch (Throwable t) {
        // A failed send is passed to the callback instead of being thrown.
        rpcRequestCallback.onFailure(request, future, t);
      }
    } else {
      future.complete(true);
    }
    // Reached on both the send and empty paths, but skipped when encoding or the operation-type
    // check throws.
    listener.onApplyRpcSend();
  }

  /**
   * Returns a single block type for non-ACID tables and a per-row list for ACID tables. For
   * example, [INSERT_IGNORE] gives INSERT_IGNORE, [INSERT, INSERT_IGNORE] gives INSERT, and an
   * empty list passes the check and gives INSERT.
   */
  private <T> Tuple2<Class, T> buildOpTypeInfo(
          List<IngestionV2.OperationType> operationTypeList,
          Ingestion.IGSTableType igsTableType) {
    if (igsTableType != Ingestion.IGSTableType.ACID) {
      Preconditions.checkArgument(operationTypeList.stream().allMatch(type -> type == IngestionV2.OperationType.INSERT
          || type == IngestionV2.OperationType.INSERT_IGNORE), "Common & ClusterTable only support Insert Operation.");
      return new Tuple2(IngestionV2.OperationType.class,
          operationTypeList.size() == 1 ? operationTypeList.get(0) : IngestionV2.OperationType.INSERT);
    } else {
      return new Tuple2(IngestionV2.OperationTypeList.class,
          IngestionV2.OperationTypeList.newBuilder().addAllOpTypes(operationTypeList).build());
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
