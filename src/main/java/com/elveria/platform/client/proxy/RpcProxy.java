/*
 * Gives the client one blocking API for the ingestion control plane, with separate request sets
 * for the V1 tablet protocol and the V2 stream protocol. Each default operation builds a protobuf
 * request from its arguments and, for most request types, attaches the caller's account from the
 * client context through rebuildRequestMessage or rebuildRequestMessageV2. It then sends the
 * request through rpcProxyCallSyncWithRetry, which blocks on the abstract rpcProxyCallAsync, and
 * turns a non-SUCCESS status into an IOException. rebuildIdleTablet chains table creation and
 * worker lookup for many tables and returns one merged worker list. The nested Builder picks a
 * concrete transport from the connect mode held in the ClientContext.
 */
package com.elveria.platform.client.proxy;

import com.elveria.platform.arrow.ArrowIGSTableMeta;
import com.elveria.platform.bulkload.BulkLoadCommitMode;
import com.elveria.platform.bulkload.BulkLoadConfig;
import com.elveria.platform.bulkload.BulkLoadMetaData;
import com.elveria.platform.bulkload.ProtoUtils;
import com.elveria.platform.bulkload.StagingConfig;
import com.elveria.platform.client.CloseableInternal;
import com.elveria.platform.client.IgsConnectMode;
import com.elveria.platform.client.Table;
import com.elveria.platform.client.api.BulkLoadOptions;
import com.elveria.platform.client.api.ClientContext;
import com.elveria.platform.client.api.Options;
import com.elveria.platform.client.api.ProtocolType;
import com.elveria.platform.client.api.multi.TableIdentifier;
import com.elveria.platform.client.proxy.router.RouterDirectRpcProxy;
import com.elveria.platform.client.proxy.router.RouterGatewayRpcProxy;
import com.elveria.platform.client.schemachange.SchemaChange;
import com.elveria.platform.common.Constant;
import com.elveria.platform.common.IGSTableMeta;
import com.elveria.platform.util.AsyncUtil;
import com.elveria.platform.util.Pair;

import cz.calvadex.access.Ddl;
import cz.calvadex.ingestion.Ingestion;
import cz.calvadex.ingestion.v2.IngestionV2;
import cz.shade.com.google.common.base.Preconditions;
import cz.shade.com.google.protobuf.AbstractMessage;
import cz.shade.org.apache.commons.lang3.StringUtils;
import cz.shade.scala.Tuple2;
import cz.shade.scala.Tuple3;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementations supply only open, close, getClientContext, rpcProxyCallAsync and
 * dummyValidAsync; every other method is a default method built on those five, so a new transport
 * inherits all request building, status checking and retry behaviour.
 */
public interface RpcProxy extends CloseableInternal {

  /**
   * Property key read from Options properties by rebuildIdleTablet; its value is cast straight to
   * Integer, so a value of any other type fails with ClassCastException before any RPC is sent,
   * and an absent key means no tablet count is requested.
   */
  String IGS_TABLET_NUM = "igs.tablet.num";

  /**
   * Interface fields are implicitly static and final, so all implementations and all default
   * methods share this one logger.
   */
  Logger LOG = LoggerFactory.getLogger(RpcProxy.class);

  void open() throws IOException;

  @Override
  void close(long waitMs) throws IOException;

  /**
   * Every default method reads authentication state, user identity, instance, workspace, connect
   * mode and retry settings from this context on each call, so changes to the context's
   * configuration take effect on the next request.
   */
  ClientContext getClientContext();

  /**
   * 打印调试信息、该信息仅用于联调信息收集的时候使用。
   */
  default void showDebugLog(boolean showDebugLog, String msg, Object... args) {
    // The message is written at warn level so it appears under ordinary log settings; when the
    // flag is false the arguments are not formatted at all.
    if (showDebugLog) {
      LOG.warn(msg, args);
    }
  }

  /**
   * Adds the caller's account to one of five V1 request types and returns the possibly new
   * message; protobuf messages are immutable, so callers must use the return value rather than the
   * object they passed in.
   */
  default <T extends AbstractMessage> T rebuildRequestMessage(Class<T> clz, T t) {
    // The account is built once and shared by every branch; it stays empty unless authentication
    // is on, and in that case no branch attaches it, so unauthenticated requests go out unchanged.
    Ingestion.Account.Builder accountBuilder = Ingestion.Account.newBuilder();
    if (getClientContext().authentication()) {
      accountBuilder.setUserName(getClientContext().userName());
      // The user id is optional, and only the user name is always set; a null id leaves the field
      // unset rather than passing null to the protobuf setter, which would reject it.
      if (getClientContext().userId() != null) {
        accountBuilder.setUserId(getClientContext().userId());
      }
    }
    // Dispatch compares exact classes, so clz must be one of the five V1 request classes named
    // below; any other class, including V1 requests such as GetMutateWorkersRequest, reaches the
    // final UnsupportedOperationException.
    if (Ingestion.GetTableMetaRequest.class.equals(clz)) {
      Ingestion.GetTableMetaRequest request = (Ingestion.GetTableMetaRequest) t;
      if (getClientContext().authentication()) {
        request = request.toBuilder().setAccount(accountBuilder.build()).build();
      }
      return (T) request;
    } else if (Ingestion.ControllerCreateTabletRequest.class.equals(clz)) {
      Ingestion.ControllerCreateTabletRequest request = (Ingestion.ControllerCreateTabletRequest) t;
      if (getClientContext().authentication()) {
        request = request.toBuilder().setAccount(accountBuilder.build()).build();
      }
      return (T) request;
    } else if (Ingestion.CommitTabletRequest.class.equals(clz)) {
      Ingestion.CommitTabletRequest request = (Ingestion.CommitTabletRequest) t;
      if (getClientContext().authentication()) {
        request = request.toBuilder().setAccount(accountBuilder.build()).build();
      }
      return (T) request;
    } else if (Ingestion.DropTabletRequest.class.equals(clz)) {
      Ingestion.DropTabletRequest request = (Ingestion.DropTabletRequest) t;
      if (getClientContext().authentication()) {
        request = request.toBuilder().setAccount(accountBuilder.build()).build();
      }
      return (T) request;
    } else if (Ingestion.CheckTableExistsRequest.class.equals(clz)) {
      Ingestion.CheckTableExistsRequest request = (Ingestion.CheckTableExistsRequest) t;
      if (getClientContext().authentication()) {
        request = request.toBuilder().setAccount(accountBuilder.build()).build();
      }
      return (T) request;
    } else {
      throw new UnsupportedOperationException("not support rebuild request message with " + clz);
    }
  }

  /**
   * Asks the service for one table's metadata and wraps it in IGSTableMeta; the instance id stored
   * in the result comes from the response, while the schema and table names come from the
   * arguments.
   */
  default IGSTableMeta getTableMeta(String clientId, long instanceId, String workspace, String schemaName,
                                    String tableName) throws IOException {
    Ingestion.GetTableMetaRequest request = Ingestion.GetTableMetaRequest.newBuilder()
        .setClientId(clientId)
        .setInstanceId(instanceId)
        .setWorkspace(workspace)
        .setSchemaName(schemaName)
        .setTableName(tableName)
        .build();
    try {
      // The account is attached before the call so the retry loop resends the same authenticated
      // message on each attempt.
      request = rebuildRequestMessage(Ingestion.GetTableMetaRequest.class, request);
      Ingestion.GetTableMetaResponse response =
          rpcProxyCallSyncWithRetry(Ingestion.MethodEnum.GET_TABLE_META, request);
      // A response without a status is treated as success, so only an explicit non-SUCCESS code
      // fails here; the same rule is used by every status check in this interface.
      if (response.hasStatus() && response.getStatus().getCode() != Ingestion.Code.SUCCESS) {
        throw new IOException(String.format(
            "Get TableMeta for instance [%s] workspace [%s] schema [%s.%s] failed. %s",
            instanceId, workspace, schemaName, tableName, response.getStatus().getMessage()));
      }
      if (!response.hasTableMeta()) {
        throw new IOException("table meta is null");
      }
      // Reached only when a table meta is present, so IGSTableMeta never receives an unset meta
      // from this method.
      return new IGSTableMeta(response.getInstanceId(), schemaName, tableName, response.getTableMeta(),
          response.getTableType());
    } catch (Exception e) {
      // The catch also receives the IOExceptions thrown just above, so a server-side failure
      // surfaces as an outer message whose detail repeats the inner message, with the inner
      // exception kept as the cause.
      String err_msg = String.format(
          "Client get table with instance [%s] workspace [%s] schema [%s.%s] failed. Error detail is:%s",
          request.getInstanceId(), request.getWorkspace(), request.getSchemaName(),
          request.getTableName(), e.getMessage());
      throw new IOException(err_msg, e);
    }
  }

  /**
   * Asks the controller to create tablets for a table, sending its meta, type, key and sort column
   * names and bucket count; an optional tabletNum requests a specific number of tablets.
   */
  default void createTablet(long instanceId, String workspace, Table table, Integer tabletNum) throws IOException {
    Ingestion.ControllerCreateTabletRequest.Builder builder = Ingestion.ControllerCreateTabletRequest.newBuilder();
    builder.setInstanceId(instanceId).setWorkspace(workspace)
        .setSchemaName(table.getSchemaName())
        .setTableName(table.getTableName())
        .setTableMeta(table.getMeta())
        .setTableType(table.getIgsTableType())
        .addAllKeyNames(table.getSchema().getKeyIndexMap().keySet())
        .addAllSortNames(table.getSchema().getSortIndexMap().keySet())
        .setBucketsCount(table.getBucketsNum());
    // Both checks run outside the try block, so a bad tabletNum fails with
    // IllegalArgumentException rather than IOException.
    if (tabletNum != null) {
      Preconditions.checkArgument(tabletNum > 0, "tabletNum must more than 0.");
      // For a NORMAL table any positive count passes; otherwise buckets must be 0 or at least
      // tabletNum, e.g. 8 buckets with tabletNum 4 passes, 8 buckets with tabletNum 16 fails, and
      // 0 buckets passes with any count.
      Preconditions.checkArgument(table.getIgsTableType() == Ingestion.IGSTableType.NORMAL ||
              (table.getBucketsNum() == 0 || table.getBucketsNum() >= tabletNum),
          "bucket num must more than tabletNum.");
      builder.setTabletNums(tabletNum);
    }
    try {
      Ingestion.ControllerCreateTabletRequest request = builder.build();
      request = rebuildRequestMessage(Ingestion.ControllerCreateTabletRequest.class, request);
      Ingestion.CreateTabletResponse response =
          rpcProxyCallSyncWithRetry(Ingestion.MethodEnum.CREATE_TABLET, request);
      if (response.hasStatus() && response.getStatus().getCode() != Ingestion.Code.SUCCESS) {
        throw new IOException(String.format(
            "Create stream for instance [%s] workspace [%s] schema [%s.%s] failed. %s",
            instanceId, workspace, table.getSchemaName(), table.getTableName(),
            response.getStatus().getMessage()));
      }
      // Success is logged only after the status check, so this line appears only for an accepted
      // create.
      LOG.info("Create stream for instance [{}] workspace [{}] schema [{}.{}] successfully.",
          instanceId, workspace, table.getSchemaName(), table.getTableName());
    } catch (Exception e) {
      String err_msg = String.format(
          "Client create stream with instance [%s] workspace [%s] schema [%s.%s] failed. Error detail is:%s",
          instanceId, workspace, table.getSchemaName(), table.getTableName(), e.getMessage());
      throw new IOException(err_msg, e);
    }
  }

  /**
   * Returns the host and port of each V1 mutate worker for a table id; this request is not passed
   * through rebuildRequestMessage, so it carries no account even when authentication is on.
   */
  default List<Tuple2<String, Integer>> getMutateWorkers(long instanceId, long tableId, String schemaName, String tableName,
                                                         IgsConnectMode igsConnectMode) throws IOException {
    Ingestion.GetMutateWorkersRequest request = Ingestion.GetMutateWorkersRequest.newBuilder()
        .setInstanceId(instanceId)
        .setTableId(tableId)
        .setSchemaName(schemaName)
        .setTableName(tableName)
        .setConnectMode(IgsConnectMode.toIngestionConnectMode(igsConnectMode))
        .build();
    try {
      Ingestion.GetMutateWorkersResponse response =
          rpcProxyCallSyncWithRetry(Ingestion.MethodEnum.GET_MUTATE_WORKER, request);
      if (response.hasStatus() && response.getStatus().getCode() != Ingestion.Code.SUCCESS) {
        throw new IOException(String.format(
            "Get workers for instance [%s] tableId [%s] schema [%s.%s] failed. %s",
            instanceId, tableId, schemaName, tableName, response.getStatus().getMessage()));
      }
      // An empty worker list is an error here, so callers such as rebuildIdleTablet never receive
      // an empty list from a successful call.
      if (response.getTupleList() == null || response.getTupleList().size() == 0) {
        throw new IOException("Get workers for mutation data fail. No available workers.");
      }
      List<Ingestion.HostPortTuple> tuples = response.getTupleList();
      List<Tuple2<String, Integer>> list = new ArrayList<>();
      // Order of the returned pairs follows the server's tuple order; a tuple with an empty host
      // is passed through unchanged, and rebuildIdleTablet reads an empty host as a tablet that is
      // not yet loaded.
      for (Ingestion.HostPortTuple tuple : tuples) {
        list.add(new Tuple2<>(tuple.getHost(), tuple.getPort()));
      }
      return list;
    } catch (Exception e) {
      // The wrapping message names only schema and table; instance and the server's detail are
      // available only through the cause chain.
      String err_msg = String.format("Get mutate workers failed with schema [%s.%s]",
          request.getSchemaName(), request.getTableName());
      throw new IOException(err_msg, e);
    }
  }

  /**
   * Commits the given V1 tablets of a table; a null or empty tabletIds list sends the request with
   * no tablet ids at all.
   */
  default void commitTablets(long instanceId, String workspace, String schemaName, String tableName,
                             Long tableId, List<Long> tabletIds) throws IOException {
    Ingestion.CommitTabletRequest request = Ingestion.CommitTabletRequest.newBuilder()
        .setInstanceId(instanceId).setWorkspace(workspace)
        .setSchemaName(schemaName).setTableName(tableName)
        .setTableId(tableId)
        .build();
    if (tabletIds != null && !tabletIds.isEmpty()) {
      request = request.toBuilder().addAllTabletId(tabletIds).build();
    }
    try {
      request = rebuildRequestMessage(Ingestion.CommitTabletRequest.class, request);
      Ingestion.CommitTabletResponse response =
          rpcProxyCallSyncWithRetry(Ingestion.MethodEnum.COMMIT_TABLET, request);
      if (response.hasStatus() && response.getStatus().getCode() != Ingestion.Code.SUCCESS) {
        throw new IOException(String.format(
            "Commit tablets for instance [%s] workspace [%s] schema [%s.%s] failed. %s",
            instanceId, workspace, schemaName, tableName, response.getStatus().getMessage()));
      }
    } catch (Exception e) {
      String err_msg = String.format(
          "Commit tablets with instance [%s] workspace [%s] schema [%s.%s] failed. Error detail is:%s",
          instanceId, workspace, schemaName, tableName, e.getMessage());
      throw new IOException(err_msg, e);
    }
  }

  /**
   * Mirrors commitTablets for the DROP_TABLET method: same identity fields, same handling of a
   * null or empty id list, same status and wrapping rules.
   */
  default void dropTablets(long instanceId, String workspace, String schemaName, String tableName,
                           Long tableId, List<Long> tabletIds) throws IOException {
    Ingestion.DropTabletRequest request = Ingestion.DropTabletRequest.newBuilder()
        .setInstanceId(instanceId).setWorkspace(workspace)
        .setSchemaName(schemaName).setTableName(tableName)
        .setTableId(tableId)
        .build();
    if (tabletIds != null && !tabletIds.isEmpty()) {
      request = request.toBuilder().addAllTabletId(tabletIds).build();
    }
    try {
      request = rebuildRequestMessage(Ingestion.DropTabletRequest.class, request);
      Ingestion.DropTabletResponse response =
          rpcProxyCallSyncWithRetry(Ingestion.MethodEnum.DROP_TABLET, request);
      if (response.hasStatus() && response.getStatus().getCode() != Ingestion.Code.SUCCESS) {
        throw new IOException(String.format(
            "Drop tablets for instance [%s] workspace [%s] schema [%s.%s] failed. %s",
            instanceId, workspace, schemaName, tableName, response.getStatus().getMessage()));
      }
    } catch (Exception e) {
      String err_msg = String.format(
          "Drop tablets with instance [%s] workspace [%s] schema [%s.%s] failed. Error detail is:%s",
          instanceId, workspace, schemaName, tableName, e.getMessage());
      throw new IOException(err_msg, e);
    }
  }

  /**
   * Returns normally when the service reports SUCCESS or sends no status; a missing table can only
   * be seen as the IOException thrown for a non-SUCCESS code.
   */
  default void checkTableExists(long instanceId, String workspace,
                                String schemaName, String tableName, Long tableId) throws IOException {
    Ingestion.CheckTableExistsRequest request = Ingestion.CheckTableExistsRequest
        .newBuilder()
        .setInstance(instanceId).setWorkspace(workspace)
        .setSchemaName(schemaName).setTableName(tableName)
        .setTableId(tableId)
        .build();
    try {
      request = rebuildRequestMessage(Ingestion.CheckTableExistsRequest.class, request);
      Ingestion.CheckTableExistsResponse response =
          rpcProxyCallSyncWithRetry(Ingestion.MethodEnum.CHECK_TABLE_EXISTS, request);
      if (response.hasStatus() && response.getStatus().getCode() != Ingestion.Code.SUCCESS) {
        throw new IOException(String.format(
            "check table exists for instance [%s] workspace [%s] schema [%s.%s] failed. %s",
            instanceId, workspace, schemaName, tableName, response.getStatus().getMessage()));
      }
    } catch (Exception e) {
      String err_msg = String.format(
          "Client check table exists with instance [%s] workspace [%s] schema [%s.%s] failed. Error detail is:%s",
          instanceId, workspace, schemaName, tableName, e.getMessage());
      throw new IOException(err_msg, e);
    }
  }

  //------------------------version 2 api start here-------------------------

  default <T extends AbstractMessage> T rebuildRequestMessageV2(Class<T> clz, T t) {
    // V2 nests user name and optional id inside a UserIdentifier, unlike the flat V1 account, and
    // leaves the token empty except in the CommitBulkLoadStream branch.
    IngestionV2.Account.Builder accountBuilder = IngestionV2.Account.newBuilder();
    if (getClientContext().authentication()) {
      IngestionV2.UserIdentifier.Builder userIdentifierBuilder = IngestionV2.UserIdentifier.newBuilder();
      userIdentifierBuilder.setUserName(getClientContext().userName());
      if (getClientContext().userId() != null) {
        userIdentifierBuilder.setUserId(getClientContext().userId());
      }
      accountBuilder.setUserIdent(userIdentifierBuilder.build());
    }
    // Accepts eleven V2 request classes by exact class match; GetRouteWorkersRequest and
    // GetControllerAddressRequest are not among them, and the methods that send those requests
    // never call this method.
    if (IngestionV2.CreateOrGetStreamRequest.class.equals(clz)) {
      IngestionV2.CreateOrGetStreamRequest request = (IngestionV2.CreateOrGetStreamRequest) t;
      if (getClientContext().authentication()) {
        request = request.toBuilder().setAccount(accountBuilder.build()).build();
      }
      return (T) request;
    } else if (IngestionV2.CloseStreamRequest.class.equals(clz)) {
      IngestionV2.CloseStreamRequest request = (IngestionV2.CloseStreamRequest) t;
      if (getClientContext().authentication()) {
        request = request.toBuilder().setAccount(accountBuilder.build()).build();
      }
      return (T) request;
    } else if (IngestionV2.CommitRequest.class.equals(clz)) {
      IngestionV2.CommitRequest request = (IngestionV2.CommitRequest) t;
      if (getClientContext().authentication()) {
        request = request.toBuilder().setAccount(accountBuilder.build()).build();
      }
      return (T) request;
    } else if (IngestionV2.CheckCommitResultRequest.class.equals(clz)) {
      IngestionV2.CheckCommitResultRequest request = (IngestionV2.CheckCommitResultRequest) t;
      if (getClientContext().authentication()) {
        request = request.toBuilder().setAccount(accountBuilder.build()).build();
      }
      return (T) request;
    } else if (IngestionV2.CreateBulkLoadStreamRequest.class.equals(clz)) {
      IngestionV2.CreateBulkLoadStreamRequest request = (IngestionV2.CreateBulkLoadStreamRequest) t;
      if (getClientContext().authentication()) {
        request = request.toBuilder().setAccount(accountBuilder.build()).build();
      }
      return (T) request;
    } else if (IngestionV2.GetBulkLoadStreamRequest.class.equals(clz)) {
      IngestionV2.GetBulkLoadStreamRequest request = (IngestionV2.GetBulkLoadStreamRequest) t;
      if (getClientContext().authentication()) {
        request = request.toBuilder().setAccount(accountBuilder.build()).build();
      }
      return (T) request;
    } else if (IngestionV2.CommitBulkLoadStreamRequest.class.equals(clz)) {
      IngestionV2.CommitBulkLoadStreamRequest request = (IngestionV2.CommitBulkLoadStreamRequest) t;
      // rebuild account
      if (getClientContext().authentication()) {
        // setAccount replaces the whole account field, so a token the caller placed on the request
        // is copied into the rebuilt account first; otherwise authenticated commits would lose it.
        if (request.hasAccount() && !request.getAccount().getToken().isEmpty()) {
          accountBuilder.setToken(request.getAccount().getToken());
        }
        request = request.toBuilder().setAccount(accountBuilder.build()).build();
      }
      return (T) request;
    } else if (IngestionV2.OpenBulkLoadStreamWriterRequest.class.equals(clz)) {
      IngestionV2.OpenBulkLoadStreamWriterRequest request = (IngestionV2.OpenBulkLoadStreamWriterRequest) t;
      if (getClientContext().authentication()) {
        request = request.toBuilder().setAccount(accountBuilder.build()).build();
      }
      return (T) request;
    } else if (IngestionV2.FinishBulkLoadStreamWriterRequest.class.equals(clz)) {
      IngestionV2.FinishBulkLoadStreamWriterRequest request = (IngestionV2.FinishBulkLoadStreamWriterRequest) t;
      if (getClientContext().authentication()) {
        request = request.toBuilder().setAccount(accountBuilder.build()).build();
      }
      return (T) request;
    } else if (IngestionV2.GetBulkLoadStreamStsTokenRequest.class.equals(clz)) {
      IngestionV2.GetBulkLoadStreamStsTokenRequest request = (IngestionV2.GetBulkLoadStreamStsTokenRequest) t;
      if (getClientContext().authentication()) {
        request = request.toBuilder().setAccount(accountBuilder.build()).build();
      }
      return (T) request;
    } else if(IngestionV2.SchemaChangeRequest.class.equals(clz)) {
      IngestionV2.SchemaChangeRequest request = (IngestionV2.SchemaChangeRequest) t;
      if (getClientContext().authentication()) {
        request = request.toBuilder().setAccount(accountBuilder.build()).build();
      }
      return (T) request;
    } else {
      throw new UnsupportedOperationException("not support rebuild request message with " + clz);
    }
  }

  /**
   * Extracts the status from a V1 or V2 response; the result type R is chosen by the caller and
   * the cast is unchecked, so asking for the wrong status type fails only where the caller uses
   * the returned value.
   */
  default <T extends AbstractMessage, R extends AbstractMessage> R getResponseStatus(T response) {
    if (response instanceof Ingestion.GetTableMetaResponse) {
      return (R) ((Ingestion.GetTableMetaResponse) response).getStatus();
    } else if (response instanceof Ingestion.CreateTabletResponse) {
      return (R) ((Ingestion.CreateTabletResponse) response).getStatus();
    } else if (response instanceof Ingestion.GetMutateWorkersResponse) {
      return (R) ((Ingestion.GetMutateWorkersResponse) response).getStatus();
    } else if (response instanceof Ingestion.CommitTabletResponse) {
      return (R) ((Ingestion.CommitTabletResponse) response).getStatus();
    } else if (response instanceof Ingestion.DropTabletResponse) {
      return (R) ((Ingestion.DropTabletResponse) response).getStatus();
    } else if (response instanceof Ingestion.CheckTableExistsResponse) {
      return (R) ((Ingestion.CheckTableExistsResponse) response).getStatus();
    } else if (response instanceof Ingestion.GatewayResponse) {
      return (R) ((Ingestion.GatewayResponse) response).getStatus();
    } else if (response instanceof IngestionV2.CreateOrGetStreamResponse) {
      return (R) ((IngestionV2.CreateOrGetStreamResponse) response).getStatus();
    } else if (response instanceof IngestionV2.CloseStreamResponse) {
      return (R) ((IngestionV2.CloseStreamResponse) response).getStatus();
    } else if (response instanceof IngestionV2.GetRouteWorkersResponse) {
      return (R) ((IngestionV2.GetRouteWorkersResponse) response).getStatus();
    } else if (response instanceof IngestionV2.CommitResponse) {
      return (R) ((IngestionV2.CommitResponse) response).getStatus();
    } else if (response instanceof IngestionV2.CheckCommitResultResponse) {
      return (R) ((IngestionV2.CheckCommitResultResponse) response).getStatus();
    } else if (response instanceof IngestionV2.CreateBulkLoadStreamResponse) {
      return (R) ((IngestionV2.CreateBulkLoadStreamResponse) response).getStatus();
    } else if (response instanceof IngestionV2.CommitBulkLoadStreamResponse) {
      return (R) ((IngestionV2.CommitBulkLoadStreamResponse) response).getStatus();
    } else if (response instanceof IngestionV2.GetBulkLoadStreamResponse) {
      return (R) ((IngestionV2.GetBulkLoadStreamResponse) response).getStatus();
    } else if (response instanceof IngestionV2.OpenBulkLoadStreamWriterResponse) {
      return (R) ((IngestionV2.OpenBulkLoadStreamWriterResponse) response).getStatus();
    } else if (response instanceof IngestionV2.FinishBulkLoadStreamWriterResponse) {
      return (R) ((IngestionV2.FinishBulkLoadStreamWriterResponse) response).getStatus();
    } else if (response instanceof IngestionV2.GetBulkLoadStreamStsTokenResponse) {
      return (R) ((IngestionV2.GetBulkLoadStreamStsTokenResponse) response).getStatus();
    } else if (response instanceof IngestionV2.SchemaChangeResponse) {
      return (R) ((IngestionV2.SchemaChangeResponse) response).getStatus();
    } else {
      // A null response reaches this branch and fails with NullPointerException from getClass
      // rather than UnsupportedOperationException.
      throw new UnsupportedOperationException("not support response type: " + response.getClass().getSimpleName());
    }
  }

  /**
   * Creates the table's V2 stream or fetches an existing one, returning its Arrow data schema and
   * whether the stream requires an explicit commit; redirect and unavailable codes are retried
   * here, on top of the transport-level retry in rpcProxyCallSyncWithRetry.
   */
  default ArrowIGSTableMeta createOrGetStreamV2(long instanceId, String workspace, String schemaName, String tableName,
                                                Integer tabletNum) throws IOException {
    IngestionV2.CreateOrGetStreamRequest.Builder builder = IngestionV2.CreateOrGetStreamRequest.newBuilder();
    builder.setTableIdent(IngestionV2.TableIdentifier.newBuilder()
        .setInstanceId(instanceId)
        .setWorkspace(workspace)
        .setSchemaName(schemaName)
        .setTableName(tableName)
        .build());
    // Unlike createTablet, no bucket check applies here; the count is only required to be
    // positive, and a bad count throws IllegalArgumentException before any call.
    if (tabletNum != null) {
      Preconditions.checkArgument(tabletNum > 0, "tabletNum must more than 0.");
      builder.setNumTablets(tabletNum);
    }
    // This retry switch defaults to true, while rpcProxyCallSyncWithRetry reads the same key with
    // a default of false, so with the key unset only this code-level retry is active.
    boolean retrySupport = getClientContext().getConfigure().getBoolean(Constant.CLIENT_RPC_RETRY_SUPPORT, true);
    int maxRetry = getClientContext().getConfigure().getInt(Constant.CLIENT_RPC_RETRY_TIMES, 3);
    int retryIntervalMs = getClientContext().getConfigure().getInt(Constant.CLIENT_RPC_RETRY_INTERVAL_MS, 5000);
    // not retry
    if (!retrySupport) {
      maxRetry = 0;
    }
    int retryTimes = 0; // first run. no retry.
    IngestionV2.Code code;
    // With maxRetry 3, three NEED_REDIRECT or STREAM_UNAVAILABLE answers each cause a sleep and a
    // new attempt, retryTimes becoming 1, 2 and 3; a fourth such answer takes the break path, so
    // at most four requests are sent.
    do {
      try {
        IngestionV2.CreateOrGetStreamRequest request = builder.build();
        // The request is rebuilt from the builder on each pass, so every attempt carries a freshly
        // attached account.
        request = rebuildRequestMessageV2(IngestionV2.CreateOrGetStreamRequest.class, request);
        IngestionV2.CreateOrGetStreamResponse response =
            rpcProxyCallSyncWithRetry(Ingestion.MethodEnum.CREATE_OR_GET_STREAM_V2, request);
        // A response without a status skips all code checks and is treated as success.
        if (response.hasStatus()) {
          code = response.getStatus().getCode();
          if (code == IngestionV2.Code.NEED_REDIRECT || code == IngestionV2.Code.STREAM_UNAVAILABLE) {
            if (retryTimes < maxRetry) {
              LOG.info(String.format("Create stream for instance [%s] workspace [%s] schema [%s.%s] hit %s. " +
                  "sleep in %s Ms and retry %s times", instanceId, workspace, schemaName, tableName, code, retryIntervalMs, ++retryTimes));
              Thread.sleep(retryIntervalMs);
            } else {
              // retryTimes has reached maxRetry: no sleep, the loop exits to the final throw.
              break;
            }
            // In a do-while, continue jumps to the while (true) condition, so control goes
            // straight back to a new attempt.
            continue;
          }
          // Any code other than SUCCESS or the two retryable ones fails at once, without retrying.
          if (code != IngestionV2.Code.SUCCESS) {
            throw new IOException(String.format(
                "Create stream for instance [%s] workspace [%s] schema [%s.%s] failed. %s",
                instanceId, workspace, schemaName, tableName, response.getStatus().getErrorMessage()));
          }
        }
        LOG.info("Create stream for instance [{}] workspace [{}] schema [{}.{}] successfully.",
            instanceId, workspace, schemaName, tableName);
        // The meta uses the instance id echoed in the response's table identifier, and the names
        // passed in.
        ArrowIGSTableMeta arrowIGSTableMeta = new ArrowIGSTableMeta(response.getTableIdent().getInstanceId(), schemaName, tableName,
            response.getDataSchema());
        arrowIGSTableMeta.setRequireCommit(response.getRequireCommit());
        return arrowIGSTableMeta;
      } catch (Exception e) {
        // This catch also turns the IOException thrown for a failed status and an interrupted
        // sleep into the wrapping IOException; the break path leaves the try normally and so is
        // not caught.
        String err_msg = String.format(
            "Client create stream with instance [%s] workspace [%s] schema [%s.%s] failed. Error detail is:%s",
            instanceId, workspace, schemaName, tableName, e.getMessage());
        throw new IOException(err_msg, e);
      }
    } while (true);
    // This line is reached only through the break above, so code always holds the last
    // redirect/unavailable code here.
    throw new IOException(String.format("Create stream for instance [%s] workspace [%s] schema [%s.%s] hit %s. " +
        "and final failed after max retry reached.", instanceId, workspace, schemaName, tableName, code));
  }

  /**
   * Closes the table's V2 stream; there is no redirect retry here, only the transport retry, and a
   * missing status counts as success.
   */
  default void closeStreamV2(long instanceId, String workspace, String schemaName, String tableName)
      throws IOException {
    IngestionV2.CloseStreamRequest.Builder builder = IngestionV2.CloseStreamRequest.newBuilder();
    builder.setTableIdent(IngestionV2.TableIdentifier.newBuilder()
        .setInstanceId(instanceId)
        .setWorkspace(workspace)
        .setSchemaName(schemaName)
        .setTableName(tableName)
        .build());
    try {
      IngestionV2.CloseStreamRequest request = builder.build();
      request = rebuildRequestMessageV2(IngestionV2.CloseStreamRequest.class, request);
      IngestionV2.CloseStreamResponse response =
          rpcProxyCallSyncWithRetry(Ingestion.MethodEnum.CLOSE_STREAM_V2, request);
      if (response.hasStatus() && response.getStatus().getCode() != IngestionV2.Code.SUCCESS) {
        throw new IOException(String.format(
            "Close stream for instance [%s] workspace [%s] schema [%s.%s] failed. %s",
            instanceId, workspace, schemaName, tableName, response.getStatus().getErrorMessage()));
      }
      LOG.info("Close stream for instance [{}] workspace [{}] schema [{}.{}] successfully.",
          instanceId, workspace, schemaName, tableName);
    } catch (Exception e) {
      String err_msg = String.format(
          "Client close stream with instance [%s] workspace [%s] schema [%s.%s] failed. Error detail is:%s",
          instanceId, workspace, schemaName, tableName, e.getMessage());
      throw new IOException(err_msg, e);
    }
  }

  /**
   * Single-table form of commit: a null or empty token becomes a null list, which the list form
   * treats as no tokens, so no server token list is sent.
   */
  default void commit(long instanceId, String workspace, String schemaName, String tableName, String serverToken) throws IOException {
    // Double-brace initialisation creates anonymous ArrayList subclasses holding one element each;
    // they behave as ordinary lists for the list form below.
    List<String> serverTokens = (serverToken == null || serverToken.isEmpty()) ? null : new ArrayList<String>() {{
      add(serverToken);
    }};
    commit(instanceId, workspace, new ArrayList<TableIdentifier>(1) {{
      add(new TableIdentifier(schemaName, tableName));
    }}, serverTokens);
  }

  /**
   * Commits several tables of one instance and workspace in a single synchronous COMMIT_V2
   * request; every identifier gets the same instance and workspace, and an empty tableIdents list
   * sends a request with no tables.
   */
  default void commit(long instanceId, String workspace, List<TableIdentifier> tableIdents,
                      List<String> serverTokens) throws IOException {
    IngestionV2.CommitRequest.Builder builder = IngestionV2.CommitRequest.newBuilder();
    for (TableIdentifier tableIdent : tableIdents) {
      builder.addTableIdent(IngestionV2.TableIdentifier.newBuilder()
          .setInstanceId(instanceId)
          .setWorkspace(workspace)
          .setSchemaName(tableIdent.schemaName)
          .setTableName(tableIdent.tableName)
          .build());
    }
    // The token list is set only when non-empty, so the request leaves the field unset rather than
    // sending an empty list.
    if (serverTokens != null && !serverTokens.isEmpty()) {
      builder.setServerTokenList(IngestionV2.ServerTokenList.newBuilder().addAllServerToken(serverTokens).build());
    }
    try {
      IngestionV2.CommitRequest request = builder.build();
      request = rebuildRequestMessageV2(IngestionV2.CommitRequest.class, request);
      IngestionV2.CommitResponse response =
          rpcProxyCallSyncWithRetry(Ingestion.MethodEnum.COMMIT_V2, request);
      if (response.hasStatus() && response.getStatus().getCode() != IngestionV2.Code.SUCCESS) {
        throw new IOException(String.format(
            "Commit for instance [%s] workspace [%s] failed. %s",
            instanceId, workspace, response.getStatus().getErrorMessage()));
      }
    } catch (Exception e) {
      String err_msg = String.format(
          "Commit for instance [%s] workspace [%s] failed. Error detail is:%s",
          instanceId, workspace, e.getMessage());
      throw new IOException(err_msg, e);
    }
  }

  /**
   * Builds the same request as the list form of commit but sends it as ASYNC_COMMIT_V2 and returns
   * the server's commit id, which checkCommitResult then polls.
   */
  default long asyncCommit(long instanceId, String workspace, List<TableIdentifier> tableIdents,
                        List<String> serverTokens) throws IOException {
    IngestionV2.CommitRequest.Builder builder = IngestionV2.CommitRequest.newBuilder();
    for (TableIdentifier tableIdent : tableIdents) {
      builder.addTableIdent(IngestionV2.TableIdentifier.newBuilder()
          .setInstanceId(instanceId)
          .setWorkspace(workspace)
          .setSchemaName(tableIdent.schemaName)
          .setTableName(tableIdent.tableName)
          .build());
    }
    if (serverTokens != null && !serverTokens.isEmpty()) {
      builder.setServerTokenList(IngestionV2.ServerTokenList.newBuilder().addAllServerToken(serverTokens).build());
    }
    try {
      IngestionV2.CommitRequest request = builder.build();
      request = rebuildRequestMessageV2(IngestionV2.CommitRequest.class, request);
      IngestionV2.CommitResponse response =
          rpcProxyCallSyncWithRetry(Ingestion.MethodEnum.ASYNC_COMMIT_V2, request);
      if (response.hasStatus() && response.getStatus().getCode() != IngestionV2.Code.SUCCESS) {
        throw new IOException(String.format(
            "Async commit for instance [%s] workspace [%s] failed. %s",
            instanceId, workspace, response.getStatus().getErrorMessage()));
      }
      // The id is returned only after the status check, so a failed commit never yields an id.
      return response.getCommitId();
    } catch (Exception e) {
      String err_msg = String.format(
          "Async commit for instance [%s] workspace [%s] failed. Error detail is:%s",
          instanceId, workspace, e.getMessage());
      throw new IOException(err_msg, e);
    }
  }

  /**
   * Polls the server until the commit with this id reports finished, sleeping between polls, and
   * throws on a failed status, an interruption, or when the polls run out.
   */
  default void checkCommitResult(long commitId) throws IOException {
    int retryTimes = getClientContext().getConfigure().getInt(Constant.CHECK_COMMIT_RESULT_RETRY_TIMES,
        Constant.CHECK_COMMIT_RESULT_RETRY_TIMES_DEFAULT);
    int retryIntervalMs = getClientContext().getConfigure().getInt(Constant.CHECK_COMMIT_RESULT_INTERVAL_MS,
        Constant.CHECK_COMMIT_RESULT_INTERVAL_MS_DEFAULT);
    boolean isCommitFinished = false;
    // The request is built and rebuilt once and then resent unchanged on every poll.
    IngestionV2.CheckCommitResultRequest request = IngestionV2.CheckCommitResultRequest.newBuilder()
        .setCommitId(commitId).build();
    try {
      request = rebuildRequestMessageV2(IngestionV2.CheckCommitResultRequest.class, request);
      int retryTime = 0;
      // The count is decremented after each test, so with retryTimes 3 there are four polls: each
      // unfinished poll logs and sleeps, and when the fourth is still unfinished the loop exits
      // and the timeout error follows.
      do {
        IngestionV2.CheckCommitResultResponse response =
            rpcProxyCallSyncWithRetry(Ingestion.MethodEnum.CHECK_COMMIT_RESULT_V2, request);
        // A failed status ends polling at once; it is logged here and logged again with the
        // wrapping message in the catch below.
        if (response.hasStatus() && response.getStatus().getCode() != IngestionV2.Code.SUCCESS) {
          LOG.error("Check commit result for commitId [{}] failed. {}",
              commitId, response.getStatus().getErrorMessage());
          throw new IOException(String.format("Check commit result for commitId [%s] failed. %s",
              commitId, response.getStatus().getErrorMessage()));
        }
        // Only a finished flag sets isCommitFinished, so running out of polls always leads to the
        // timeout exception.
        if (response.getFinished()) {
          isCommitFinished = true;
          break;
        } else {
          LOG.warn("Sleep {}ms and retry {} times for result of commit id {}.",
              retryIntervalMs, ++retryTime, commitId);
          Thread.sleep(retryIntervalMs);
        }
      } while (retryTimes-- > 0);
    } catch (Exception e) {
      String err_msg = String.format(
          "Check commit result for commitId [%s] failed. Error detail is:%s",
          commitId, e.getMessage());
      LOG.error(err_msg, e);
      throw new IOException(err_msg, e);
    }
    // This check is outside the try, so the timeout IOException is thrown directly rather than
    // wrapped.
    if (!isCommitFinished) {
      LOG.error("Check commit result for commitId [{}] failed due to timeout.", commitId);
      throw new IOException(String.format("Check commit result for commitId [%s] failed due to timeout.", commitId));
    } // not need log success if success
  }

  /**
   * Opens a V2 bulk-load stream for a table with the requested operation and endpoint preference,
   * and returns the server's stream info as BulkLoadMetaData.
   */
  default BulkLoadMetaData createBulkLoadStreamV2(long instanceId, String workspace, String schemaName,
                                                  String tableName, BulkLoadOptions options) throws IOException {
    IngestionV2.CreateBulkLoadStreamRequest.Builder requestBuilder = IngestionV2.CreateBulkLoadStreamRequest.newBuilder()
        .setIdentifier(IngestionV2.TableIdentifier.newBuilder().setInstanceId(instanceId).setWorkspace(workspace)
            .setSchemaName(schemaName)
            .setTableName(tableName).build())
        .setOperation(ProtoUtils.toProtoV2(options.getOperation()))
        .setPreferInternalEndpoint(options.isPreferInternalEndpoint());
    // Partition specs are optional twice over: the Optional itself may be null or empty, and in
    // either case no spec is sent.
    if (options.getPartitionSpecs() != null && options.getPartitionSpecs().isPresent()) {
      requestBuilder.setPartitionSpec(options.getPartitionSpecs().get());
    }
    // Record keys are added only when present, so a null or empty list leaves the request's key
    // list empty.
    if (options.getRecordKeys() != null && !options.getRecordKeys().isEmpty()) {
      requestBuilder.addAllRecordKeys(options.getRecordKeys());
    }
    IngestionV2.CreateBulkLoadStreamRequest request = requestBuilder.build();
    try {
      request = rebuildRequestMessageV2(IngestionV2.CreateBulkLoadStreamRequest.class, request);
      IngestionV2.CreateBulkLoadStreamResponse response =
          rpcProxyCallSyncWithRetry(Ingestion.MethodEnum.CREATE_BULK_LOAD_STREAM_V2, request);
      if (response.hasStatus() && response.getStatus().getCode() != IngestionV2.Code.SUCCESS) {
        throw new IOException(String.format(
            "Create BulkLoadStream for instance [%s] workspace [%s] schema [%s.%s] failed. %s",
            instanceId, workspace, schemaName, tableName, response.getStatus().getErrorMessage()));
      }
      return new BulkLoadMetaData(response.getInfo());
    } catch (Exception e) {
      String err_msg = String.format(
          "Create BulkLoadStream with instance [%s] workspace [%s] schema [%s.%s] failed. Error detail is:%s",
          instanceId, workspace, schemaName, tableName, e.getMessage());
      throw new IOException(err_msg, e);
    }
  }

  /**
   * Looks up an existing bulk-load stream by id; needTableMeta is passed through so the server
   * decides whether the returned info includes table metadata.
   */
  default BulkLoadMetaData getBulkLoadStreamV2(long instanceId, String workspace, String schemaName,
                                               String tableName, String streamId, boolean needTableMeta) throws IOException {
    IngestionV2.GetBulkLoadStreamRequest request = IngestionV2.GetBulkLoadStreamRequest.newBuilder()
        .setIdentifier(IngestionV2.TableIdentifier.newBuilder().setInstanceId(instanceId).setWorkspace(workspace)
            .setSchemaName(schemaName)
            .setTableName(tableName).build())
        .setNeedTableMeta(needTableMeta).setStreamId(streamId).build();
    try {
      request = rebuildRequestMessageV2(IngestionV2.GetBulkLoadStreamRequest.class, request);
      IngestionV2.GetBulkLoadStreamResponse response =
          rpcProxyCallSyncWithRetry(Ingestion.MethodEnum.GET_BULK_LOAD_STREAM_V2, request);
      if (response.hasStatus() && response.getStatus().getCode() != IngestionV2.Code.SUCCESS) {
        throw new IOException(String.format(
            "Get BulkLoadStream for instance [%s] workspace [%s] schema [%s.%s] streamId [%s] failed. %s",
            instanceId, workspace, schemaName, tableName, streamId, response.getStatus().getErrorMessage()));
      }
      return new BulkLoadMetaData(response.getInfo());
    } catch (Exception e) {
      String err_msg = String.format(
          "Get BulkLoadStream with instance [%s] workspace [%s] schema [%s.%s] streamId [%s] failed. Error detail is:%s",
          instanceId, workspace, schemaName, tableName, streamId, e.getMessage());
      throw new IOException(err_msg, e);
    }
  }

  /**
   * Commits a bulk-load stream with the given commit mode, running on the named execution
   * workspace and virtual cluster, and returns the updated stream info.
   */
  default BulkLoadMetaData commitBulkLoadStreamV2(long instanceId, String workspace, String schemaName,
                                                  String tableName, String streamId, String executeWorkspace,
                                                  String executeVcName, String accessToken,
                                                  BulkLoadCommitMode commitMode) throws IOException {
    // A null accessToken or executeWorkspace becomes "", because protobuf setters reject null.
    // rebuildRequestMessageV2 then keeps the token only if it is non-empty.
    IngestionV2.CommitBulkLoadStreamRequest request = IngestionV2.CommitBulkLoadStreamRequest.newBuilder()
        .setAccount(IngestionV2.Account.newBuilder().setToken(accessToken == null ? "" : accessToken).build())
        .setIdentifier(IngestionV2.TableIdentifier.newBuilder().setInstanceId(instanceId).setWorkspace(workspace)
            .setSchemaName(schemaName)
            .setTableName(tableName).build())
        .setStreamId(streamId).setExecuteWorkspace(executeWorkspace == null ? "" : executeWorkspace)
        .setExecuteVcName(executeVcName)
        .setCommitMode(ProtoUtils.toProtoV2(commitMode))
        .build();
    try {
      // Rebuilding here keeps the access token set above and, when authentication is on, adds the
      // user identity beside it.
      request = rebuildRequestMessageV2(IngestionV2.CommitBulkLoadStreamRequest.class, request);
      IngestionV2.CommitBulkLoadStreamResponse response =
          rpcProxyCallSyncWithRetry(Ingestion.MethodEnum.COMMIT_BULK_LOAD_STREAM_V2, request);
      if (response.hasStatus() && response.getStatus().getCode() != IngestionV2.Code.SUCCESS) {
        throw new IOException(String.format(
            "Commit BulkLoadStream for instance [%s] workspace [%s] schema [%s.%s] streamId [%s] failed. %s",
            instanceId, workspace, schemaName, tableName, streamId, response.getStatus().getErrorMessage()));
      }
      return new BulkLoadMetaData(response.getInfo());
    } catch (Exception e) {
      String err_msg = String.format(
          "Commit BulkLoadStream with instance [%s] workspace [%s] schema [%s.%s] streamId [%s] failed. Error detail is:%s",
          instanceId, workspace, schemaName, tableName, streamId, e.getMessage());
      throw new IOException(err_msg, e);
    }
  }

  /**
   * Opens a writer for one partition of a bulk-load stream and returns the per-writer
   * configuration from the response.
   */
  default BulkLoadConfig openBulkLoadStreamWriterV2(long instanceId, String workspace, String schemaName,
                                                    String tableName, String streamId, int partitionId)
      throws IOException {
    IngestionV2.OpenBulkLoadStreamWriterRequest request = IngestionV2.OpenBulkLoadStreamWriterRequest.newBuilder()
        .setIdentifier(IngestionV2.TableIdentifier.newBuilder().setInstanceId(instanceId).setWorkspace(workspace)
            .setSchemaName(schemaName)
            .setTableName(tableName).build())
        .setStreamId(streamId)
        .setPartitionId(partitionId).build();
    try {
      request = rebuildRequestMessageV2(IngestionV2.OpenBulkLoadStreamWriterRequest.class, request);
      IngestionV2.OpenBulkLoadStreamWriterResponse response =
          rpcProxyCallSyncWithRetry(Ingestion.MethodEnum.OPEN_BULK_LOAD_STREAM_WRITER_V2, request);
      if (response.hasStatus() && response.getStatus().getCode() != IngestionV2.Code.SUCCESS) {
        throw new IOException(String.format(
            "Open BulkLoadStreamWriter for instance [%s] workspace [%s] schema [%s.%s] streamId [%s] partitionId [%s] failed. %s",
            instanceId, workspace, schemaName, tableName, streamId, partitionId, response.getStatus().getErrorMessage()));
      }
      return new BulkLoadConfig(response.getConfig());
    } catch (Exception e) {
      String err_msg = String.format(
          "Open BulkLoadStreamWriter with instance [%s] workspace [%s] schema [%s.%s] streamId [%s] partitionId [%s] failed. Error detail is:%s",
          instanceId, workspace, schemaName, tableName, streamId, partitionId, e.getMessage());
      throw new IOException(err_msg, e);
    }
  }

  /**
   * Reports the files one partition writer produced; files and lengths go to the server as two
   * lists in the caller's order, so the caller must keep them aligned entry by entry.
   */
  default void finishBulkLoadStreamWriterV2(long instanceId, String workspace, String schemaName,
                                            String tableName, String streamId, int partitionId,
                                            List<String> writtenFiles, List<Long> writtenLengths) throws IOException {
    IngestionV2.FinishBulkLoadStreamWriterRequest request = IngestionV2.FinishBulkLoadStreamWriterRequest.newBuilder()
        .setIdentifier(IngestionV2.TableIdentifier.newBuilder().setInstanceId(instanceId).setWorkspace(workspace)
            .setSchemaName(schemaName)
            .setTableName(tableName).build())
        .setStreamId(streamId)
        .setPartitionId(partitionId)
        .addAllWrittenFiles(writtenFiles)
        .addAllWrittenLengths(writtenLengths)
        .build();
    try {
      request = rebuildRequestMessageV2(IngestionV2.FinishBulkLoadStreamWriterRequest.class, request);
      IngestionV2.FinishBulkLoadStreamWriterResponse response =
          rpcProxyCallSyncWithRetry(Ingestion.MethodEnum.FINISH_BULK_LOAD_STREAM_WRITER_V2, request);
      if (response.hasStatus() && response.getStatus().getCode() != IngestionV2.Code.SUCCESS) {
        throw new IOException(String.format(
            "Finish BulkLoadStreamWriter for instance [%s] workspace [%s] schema [%s.%s] streamId [%s] partitionId [%s] failed. %s",
            instanceId, workspace, schemaName, tableName, streamId, partitionId, response.getStatus().getErrorMessage()));
      }
    } catch (Exception e) {
      String err_msg = String.format(
          "Finish BulkLoadStreamWriter with instance [%s] workspace [%s] schema [%s.%s] streamId [%s] partitionId [%s] failed. Error detail is:%s",
          instanceId, workspace, schemaName, tableName, streamId, partitionId, e.getMessage());
      throw new IOException(err_msg, e);
    }
  }

  /**
   * Fetches staging credentials for a bulk-load stream and converts the response's staging path
   * into a StagingConfig.
   */
  default StagingConfig getBulkLoadStreamStsTokenV2(long instanceId, String workspace, String schemaName,
                                                    String tableName, String streamId) throws IOException {
    IngestionV2.GetBulkLoadStreamStsTokenRequest request = IngestionV2.GetBulkLoadStreamStsTokenRequest.newBuilder()
        .setIdentifier(IngestionV2.TableIdentifier.newBuilder().setInstanceId(instanceId).setWorkspace(workspace)
            .setSchemaName(schemaName)
            .setTableName(tableName).build())
        .setStreamId(streamId)
        .build();
    try {
      request = rebuildRequestMessageV2(IngestionV2.GetBulkLoadStreamStsTokenRequest.class, request);
      IngestionV2.GetBulkLoadStreamStsTokenResponse response =
          rpcProxyCallSyncWithRetry(Ingestion.MethodEnum.GET_BULK_LOAD_STREAM_STS_TOKEN_V2, request);
      if (response.hasStatus() && response.getStatus().getCode() != IngestionV2.Code.SUCCESS) {
        throw new IOException(String.format(
            "GetBulkLoadStreamStsToken for instance [%s] workspace [%s] schema [%s.%s] streamId [%s] failed. %s",
            instanceId, workspace, schemaName, tableName, streamId, response.getStatus().getErrorMessage()));
      }
      return ProtoUtils.fromProtoV2(response.getStagingPath());
    } catch (Exception e) {
      String err_msg = String.format(
          "GetBulkLoadStreamStsToken with instance [%s] workspace [%s] schema [%s.%s] streamId [%s] failed. Error detail is:%s",
          instanceId, workspace, schemaName, tableName, streamId, e.getMessage());
      throw new IOException(err_msg, e);
    }
  }

  /**
   * V2 counterpart of getMutateWorkers, looking workers up by table name instead of table id; like
   * it, the request is sent without an account and an empty worker list is an error.
   */
  default List<Tuple2<String, Integer>> getRouteWorkers(long instanceId, String workspace, String schemaName,
                                                        String tableName, IgsConnectMode igsConnectMode) throws IOException {
    IngestionV2.GetRouteWorkersRequest request = IngestionV2.GetRouteWorkersRequest.newBuilder()
        .setTableIdent(IngestionV2.TableIdentifier.newBuilder().setInstanceId(instanceId).setWorkspace(workspace)
            .setSchemaName(schemaName).setTableName(tableName).build())
        .setConnectMode(IgsConnectMode.toIngestionConnectModeV2(igsConnectMode))
        .build();
    try {
      IngestionV2.GetRouteWorkersResponse response =
          rpcProxyCallSyncWithRetry(Ingestion.MethodEnum.GET_ROUTE_WORKER_V2, request);
      if (response.hasStatus() && response.getStatus().getCode() != IngestionV2.Code.SUCCESS) {
        throw new IOException(String.format(
            "Get workers for instance [%s] workspace [%s] schema [%s.%s] failed. %s",
            instanceId, workspace, schemaName, tableName, response.getStatus().getErrorMessage()));
      }
      if (response.getTupleList() == null || response.getTupleList().size() == 0) {
        throw new IOException("Get workers for mutation data fail. No available workers.");
      }
      List<IngestionV2.HostPortTuple> tuples = response.getTupleList();
      List<Tuple2<String, Integer>> list = new ArrayList<>();
      for (IngestionV2.HostPortTuple tuple : tuples) {
        list.add(new Tuple2<>(tuple.getHost(), tuple.getPort()));
      }
      return list;
    } catch (Exception e) {
      String err_msg = String.format("Get mutate workers failed with schema [%s.%s]",
          schemaName, tableName);
      throw new IOException(err_msg, e);
    }
  }

  /**
   * Blocks on dummyValidAsync and accepts only an exact echo of str; StringUtils.equals also
   * treats two nulls as equal, so a null str with a null reply passes.
   */
  default String dummyValid(long instanceId, String workspace, String str) throws IOException {
    try {
      String response = dummyValidAsync(str).get();
      if (!StringUtils.equals(response, str)) {
        throw new IOException(String.format("dummy valid request response check failed. %s %s", str, response));
      }
      return response;
    } catch (Exception e) {
      String err_msg = String.format("dummy valid failed. Error detail is:%s", e.getMessage());
      throw new IOException(err_msg, e);
    }
  }

  /**
   * 统一处理rebuildTablet对应的逻辑.因为逻辑异常复杂，尤其是区分了controller的rpcProxy.统一处理能简单点。
   */
  default List<Tuple2<String, Integer>> rebuildIdleTablet(Options options, List<Table> tables) throws IOException {
    // Read once and shared by every table; null leaves both create calls without a tablet count.
    Integer tabletNum = (Integer) options.getProperties().get(IGS_TABLET_NUM);

    ClientContext context = getClientContext();
    // Holds the first failure from any table; later failures are dropped by compareAndSet, and
    // tables still to be mapped see it and return empty lists instead of calling the server.
    AtomicReference<Throwable> exception = new AtomicReference<>();
    // For one table: create the tablet or stream, then poll for workers until each has a host,
    // then apply any user-defined override. Failures are recorded rather than thrown so that one
    // parallel task cannot abort the others mid-stream.
    Function<Table, List<Tuple2<String, Integer>>> mapFunction = (table) -> {
      if (exception.get() != null) {
        return Collections.emptyList();
      }

      try {
        Supplier<List<Tuple2<String, Integer>>> supplier = null;

        // V1 creates tablets and looks workers up by table id; V2 creates or gets a stream and
        // looks workers up by name. The chosen lookup is captured in the supplier so the polling
        // loop below does not care which protocol applies.
        if (options.getProtocolType() == ProtocolType.V1) {
          //处理controller的ProxyV1.创建tablet,再根据tableId获取worker.
          createTablet(context.instanceId(),
              context.workspace(), table, tabletNum);
          // The supplier cannot throw a checked exception, so IOException is wrapped in
          // RuntimeException; the outer catch of Throwable records it like any other failure.
          supplier = () -> {
            try {
              return getMutateWorkers(
                  context.instanceId(), table.getTableId(), table.getSchemaName(), table.getTableName(),
                  context.igsConnectMode());
            } catch (IOException e) {
              throw new RuntimeException(e);
            }
          };
        } else {
          //处理controller的ProxyV2.创建或获取stream,再根据tableName获取worker.
          createOrGetStreamV2(context.instanceId(),
              context.workspace(), table.getSchemaName(), table.getTableName(), tabletNum);
          supplier = () -> {
            try {
              return getRouteWorkers(context.instanceId(),
                  context.workspace(), table.getSchemaName(), table.getTableName(), context.igsConnectMode());
            } catch (IOException e) {
              throw new RuntimeException(e);
            }
          };
        }

        int retryTime = 0;
        // The limit is read per table, with a default of 450.
        int GET_WORKER_MAX_TIMES = getClientContext().getConfigure()
            .getInt(Constant.GET_WORKER_MAX_RETRY_TIMES, 450);
        boolean waitForLoaded;
        List<Tuple2<String, Integer>> workers;
        // Tracing the default of 450: each fetch with an empty host raises retryTime and sleeps 2
        // seconds, and the loop goes on while retryTime is at most 450, so up to 451 fetches and
        // about 15 minutes pass before the error below.
        do {
          workers = supplier.get();
          // An empty or null host marks a tablet that is not loaded yet; one such worker is enough
          // to keep waiting.
          waitForLoaded = workers.stream()
              .anyMatch(w -> w._1 == null || w._1.length() == 0);
          if (waitForLoaded) {
            LOG.info("sleep & retry to get all tablet loaded for table {}.{}. times {}",
                table.getSchemaName(), table.getTableName(), ++retryTime);
            try {
              // The 2-second wait is fixed and not configurable; an interrupt ends the table's
              // wait with an IOException that the outer catch records.
              Thread.sleep(2000);
            } catch (InterruptedException ite) {
              throw new IOException(ite);
            }

            // At retryTime 15, 30, 45 and so on the create call is sent again; if it throws, the
            // table's wait ends and the failure is recorded.
            if (retryTime % 15 == 0) {
              //not all tablets loaded yet. create tablet / stream again.
              if (options.getProtocolType() == ProtocolType.V1) {
                createTablet(context.instanceId(),
                    context.workspace(), table, tabletNum);
              } else {
                createOrGetStreamV2(context.instanceId(),
                    context.workspace(), table.getSchemaName(), table.getTableName(), tabletNum);
              }
            }
          }
        } while (waitForLoaded && retryTime <= GET_WORKER_MAX_TIMES);
        // Reaching the limit with unloaded tablets is a failure even though a worker list is in
        // hand.
        if (waitForLoaded) {
          throw new IOException(String.format(
              "tablet loaded failed & getRouteWorkers failed reach max retry %s times.", GET_WORKER_MAX_TIMES));
        }
        //user defined worker address. will overwrite which get from controller.
        if (context.workerAddrs() != null && !context.workerAddrs().isEmpty()) {
          LOG.info("User define worker address {}. overwrite which get from controller.", context.workerAddrs());
          // The list being cleared is the ArrayList built by getMutateWorkers or getRouteWorkers,
          // so it can be changed in place; the user's addresses replace the server's for every
          // table.
          workers.clear();
          for (Pair<String, Integer> pair : context.workerAddrs()) {
            String host = pair.getFirst();
            // A user address without a port gets port -1.
            int port = pair.getSecond() != null ? pair.getSecond() : -1;
            workers.add(new Tuple2<>(host, port));
          }
        }
        return workers;
      } catch (Throwable t) {
        // Only the first failure is kept; the empty list returned here is discarded, because the
        // recorded failure is thrown once all tables have been mapped.
        exception.compareAndSet(null, t);
        return Collections.emptyList();
      }
    };

    List<List<Tuple2<String, Integer>>> workerList;
    // A single table runs on the calling thread, avoiding the thread pool.
    if (tables.size() == 1) {
      workerList = tables.stream().map(mapFunction).collect(Collectors.toList());
    } else {
      // Running the parallel stream inside a task submitted to this pool makes its work run in
      // that pool rather than in the common fork-join pool.
      ForkJoinPool customThreadPool = AsyncUtil.getForkJoinPool();
      try {
        workerList = customThreadPool.submit(() -> tables.parallelStream()
            .map(mapFunction).collect(Collectors.toList())).get();
      } catch (Throwable t) {
        // get wraps a failure in ExecutionException; per-table failures do not arrive here,
        // because mapFunction catches them.
        throw new IOException(t);
      }
    }

    // Any recorded table failure fails the whole call, even if other tables returned workers.
    if (exception.get() != null) {
      throw new IOException(exception.get());
    }

    // Merges the per-table lists, dropping duplicates by value equality of the Scala tuples and
    // keeping first-seen order; e.g. tables giving [(a,1),(b,2)] and [(b,2),(c,3)] yield
    // [(a,1),(b,2),(c,3)].
    List<Tuple2<String, Integer>> finalWorkers = new ArrayList<>();
    for (List<Tuple2<String, Integer>> workers : workerList) {
      for (Tuple2<String, Integer> tuple2 : workers) {
        if (!finalWorkers.contains(tuple2)) {
          finalWorkers.add(tuple2);
        }
      }
    }
    return finalWorkers;
  }

  /**
   * Asks the service for the router controller address of an instance, optionally narrowed by
   * workspace, schema and table; the request is sent without an account.
   */
  default String getRouterServiceAddress(long instanceId, String workspace, String schemaName, String tableName)
      throws IOException {
    IngestionV2.GetControllerAddressRequest.Builder builder = IngestionV2.GetControllerAddressRequest.newBuilder();
    builder.setInstanceId(instanceId);
    // Null or empty strings leave the optional fields unset, so a call with only an instance id
    // sends just that id.
    if (!StringUtils.isEmpty(workspace)) {
      builder.setWorkspace(workspace);
    }
    if (!StringUtils.isEmpty(schemaName)) {
      builder.setSchema(schemaName);
    }
    if (!StringUtils.isEmpty(tableName)) {
      builder.setTable(tableName);
    }
    IngestionV2.GetControllerAddressRequest request = builder.build();

    try {
      IngestionV2.GetControllerAddressResponse response =
          rpcProxyCallSyncWithRetry(Ingestion.MethodEnum.GET_ROUTER_CONTROLLER_ADDRESS, request);
      if (response.hasStatus() && response.getStatus().getCode() != IngestionV2.Code.SUCCESS) {
        throw new IOException(String.format(
            "Get Router Controller Address for instance [%s] workspace [%s] schema [%s.%s] failed. %s",
            instanceId, workspace, schemaName, tableName, response.getStatus().getErrorMessage()));
      }

      // An empty address counts as failure even when the status is SUCCESS.
      String controllerAddress = response.getServiceAddress();
      if (StringUtils.isEmpty(controllerAddress)) {
        throw new IOException("Router Controller Address is empty.");
      }
      LOG.info("getRouterServiceAddress success with {}", controllerAddress);
      return controllerAddress;
    } catch (Exception e) {
      String err_msg = String.format("Get Router Controller Address failed with schema [%s.%s]",
          schemaName, tableName);
      throw new IOException(err_msg, e);
    }
  }

  /**
   * Sends a batch of schema changes for one table in the context's instance and workspace;
   * changeFunction turns each change into a table-change message plus its DDL text.
   */
  default void schemaChange(String schemaName, String tableName, List<SchemaChange> schemaChanges,
                            Function<Tuple3<String, String, SchemaChange>, Tuple2<Ddl.TableChange, String>> changeFunction,
                            String serverToken) throws IOException {
    IngestionV2.SchemaChangeRequest.Builder builder = IngestionV2.SchemaChangeRequest.newBuilder();
    builder.setTableIdent(IngestionV2.TableIdentifier.newBuilder().setInstanceId(getClientContext().instanceId())
        .setWorkspace(getClientContext().workspace()).setSchemaName(schemaName)
        .setTableName(tableName).build());
    // Updates and DDL statements are appended in step, so index i of each list comes from the same
    // schema change; an empty change list sends a request with neither.
    for (SchemaChange schemaChange : schemaChanges) {
      Tuple2<Ddl.TableChange, String> tuple2 = changeFunction.apply(new Tuple3<>(schemaName, tableName, schemaChange));
      builder.addUpdates(tuple2._1);
      builder.addDdlSql(tuple2._2);
    }
    // A null token is sent as an empty string, because protobuf setters reject null.
    builder.setServerToken(serverToken != null ? serverToken : "");
    try {
      IngestionV2.SchemaChangeRequest request = builder.build();
      request = rebuildRequestMessageV2(IngestionV2.SchemaChangeRequest.class, request);
      IngestionV2.SchemaChangeResponse response =
          rpcProxyCallSyncWithRetry(Ingestion.MethodEnum.SCHEMA_CHANGE, request);
      if (response.hasStatus() && response.getStatus().getCode() != IngestionV2.Code.SUCCESS) {
        throw new IOException(String.format(
            "Trigger schema change for instance [%s] workspace [%s] schema [%s.%s] failed. %s",
            getClientContext().instanceId(), getClientContext().workspace(), schemaName, tableName,
            response.getStatus().getErrorMessage()));
      }
    } catch (Exception e) {
      String err_msg = String.format("Trigger schema change failed with schema [%s.%s]", schemaName, tableName);
      throw new IOException(err_msg, e);
    }
  }

  /**
   * 执行rpc的请求调用，并且返回future.
   */
  <T extends AbstractMessage, R extends AbstractMessage> CompletableFuture<R>
  rpcProxyCallAsync(Ingestion.MethodEnum method, T request) throws IOException;

  /**
   * Blocks on rpcProxyCallAsync and, when retry is enabled, resends after failures; every failure,
   * whether from the send or from the future, is caught here as Throwable and ends up as an
   * IOException.
   */
  default <T extends AbstractMessage, R extends AbstractMessage> R rpcProxyCallSyncWithRetry(
      Ingestion.MethodEnum method, T request) throws IOException {
    // The retry switch defaults to false here, so unless the key is set any first failure is
    // thrown at once as an IOException.
    boolean retrySupport = getClientContext().getConfigure()
      .getBoolean(Constant.CLIENT_RPC_RETRY_SUPPORT, false);
    int retryTimes = getClientContext().getConfigure()
      .getInt(Constant.CLIENT_RPC_RETRY_TIMES, 3);
    int retryIntervalMs = getClientContext().getConfigure()
      .getInt(Constant.CLIENT_RPC_RETRY_INTERVAL_MS, 5000);

    // With retryTimes 3 and retry enabled, failures raise times to 1, 2, 3 and 4, each followed by
    // a sleep; after the fourth the second check fails, so at most four calls are made before the
    // final IOException.
    int times = 0;
    while (true) {
      try {
        CompletableFuture<R> future = rpcProxyCallAsync(method, request);
        // future.get wraps a remote failure in ExecutionException, so the cause seen by callers is
        // nested one level deeper than the transport's exception.
        return future.get();
      } catch (Throwable t) {
        // Sleeping and retrying apply to every Throwable, whatever the failure.
        if (retrySupport && times <= retryTimes) {
          LOG.error("rpcProxy call hit retryable exception will retry in {} times. {}", ++times, t);
        } else {
          throw new IOException(t);
        }

        try {
          // The interval is fixed between attempts, with no backoff.
          Thread.sleep(retryIntervalMs);
        } catch (InterruptedException ie) {
          // An interrupted wait ends the retries.
          Thread.currentThread().interrupt();
          throw new IOException(ie);
        }

        //check will retry again.
        if (retrySupport && times <= retryTimes) {
          continue;
        } else {
          throw new IOException("rpcProxy call hit final failed after max retry reached.", t);
        }
      }
    }
  }

  /**
   * dummyValid expects the future to complete with exactly the string sent.
   */
  CompletableFuture<String> dummyValidAsync(String str) throws IOException;

  /**
   * Factory choosing the RpcProxy implementation from the client context's connect modes.
   */
  class Builder {

    public static RpcProxy build(ClientContext context) {
      RpcProxy rpcProxy;
      // DIRECT uses a direct connection, and the three gateway modes share one gateway
      // implementation; any other mode, router modes included, is rejected here.
      switch (context.igsConnectMode()) {
        case DIRECT:
          rpcProxy = new DirectRpcProxy(context);
          break;
        case GATEWAY:
        case GATEWAY_INTERNAL:
        case GATEWAY_DIRECT:
          rpcProxy = new GatewayRpcProxy(context);
          break;
        default:
          throw new IllegalArgumentException("not support connect mode " + context.igsConnectMode());
      }
      return rpcProxy;
    }

    /**
     * UNKNOWN falls back to the plain connect-mode factory; any other routerMode must equal the
     * context's own router mode, and the router implementation is chosen from it.
     */
    public static RpcProxy build(ClientContext context, IgsConnectMode routerMode) {
      if (routerMode == IgsConnectMode.UNKNOWN) {
        return build(context);
      }
      // The message is formatted on every call, even when the check passes.
      Preconditions.checkArgument(context.igsRouterMode() == routerMode,
          String.format("rpc proxy builder with igs router mode failed. require [%s] target [%s]",
              context.igsRouterMode(), routerMode));
      RpcProxy rpcProxy;
      switch (routerMode) {
        case ROUTER_DIRECT:
          rpcProxy = new RouterDirectRpcProxy(context);
          break;
        case ROUTER_GATEWAY:
          rpcProxy = new RouterGatewayRpcProxy(context);
          break;
        default:
          throw new IllegalArgumentException("not support router connect mode " + context.igsRouterMode());
      }
      return rpcProxy;
    }
  }
}
