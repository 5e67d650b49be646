/*
 * Implements an ingestion controller gRPC service that answers every call with canned or locally
 * tracked results instead of contacting a real backend. Each RPC handler turns its request into a
 * string with RequestConstructor.toReqString and passes it with a method enum to
 * buildGatewayRpcCallResponse. That method parses the string back into a typed request, builds the
 * matching response, and the handler sends it with onNext and then onCompleted. The stream
 * metadata, table types and bulk-load stream status come from the MockJsonStructStreamMeta,
 * MockStructStreamMeta, MockStreamMeta and MockBulkLoadStream helpers. The instance keeps mutable
 * state that tests configure through the setters and read back: a countdown of forced redirects,
 * an expected server token for commits, and per-stream bulk-load commit states and reported files.
 */
package com.elveria.platform.test;

import com.elveria.platform.client.proxy.RequestConstructor;

import cz.calvadex.ingestion.Ingestion;
import cz.calvadex.ingestion.v2.IngestionControllerServiceGrpc;
import cz.calvadex.ingestion.v2.IngestionV2;
import cz.shade.com.google.common.annotations.VisibleForTesting;
import cz.shade.com.google.common.base.Preconditions;
import cz.shade.com.google.protobuf.AbstractMessage;
import cz.shade.io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Supplier;

/**
 * gRPC may run these handlers on several threads at once, which is why the shared maps are
 * concurrent and the redirect countdown is taken with a compare-and-replace rather than a plain
 * put.
 */
@VisibleForTesting
public class BaseIgsControllerV2 extends IngestionControllerServiceGrpc.IngestionControllerServiceImplBase {
    /**
     * Called again on every GET_ROUTE_WORKER_V2 request, so a supplier that returns a changing
     * list makes each call report the current workers.
     */
    private Supplier<List<Ingestion.HostPortTuple>> workersSupplier;
    /**
     * Holds the token that commit and asyncCommit compare against the non-empty tokens in a
     * request; it stays null until setServerToken is called.
     */
    private volatile ServerToken serverToken;
    /**
     * Maps a status code to how many more createOrGetStream responses should carry that code. Only
     * the NEED_REDIRECT entry is read, and it counts down to zero.
     */
    private volatile Map<IngestionV2.Code, Integer> needRedirectMap;
    /**
     * Per bulk-load stream id: its state once committed or aborted (CREATED until then), and the
     * files with their lengths that its writers reported, sorted by name.
     */
    private final Map<String, IngestionV2.BulkLoadStreamState> bulkLoadStates = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Long>> bulkLoadFiles = new ConcurrentHashMap<>();

    /**
     * The supplier is stored but not called here; it is called lazily, once per route-worker
     * request.
     */
    public BaseIgsControllerV2(Supplier<List<Ingestion.HostPortTuple>> workersSupplier) {
        this.workersSupplier = workersSupplier;
        this.needRedirectMap = new ConcurrentHashMap<>();
    }

    /**
     * Replaces the count rather than adding to it. For example, setNeedRedirectMap(NEED_REDIRECT,
     * 2) makes the next two stream creations return NEED_REDIRECT and the third return SUCCESS;
     * calling it again with 1 resets the count to 1.
     */
    public void setNeedRedirectMap(IngestionV2.Code needRedirectCode, int needRedirectTime) {
        this.needRedirectMap.put(needRedirectCode, needRedirectTime);
    }

    /**
     * Returns the stored map itself, not a copy, so it reflects files reported later. If no writer
     * of that stream has finished yet, it returns an immutable empty map instead.
     */
    public Map<String, Long> getBulkLoadFiles(String streamId) {
        return bulkLoadFiles.getOrDefault(streamId, Collections.emptyMap());
    }

    /**
     * Returns this so that construction and token setup can be chained in one expression.
     */
    public BaseIgsControllerV2 setServerToken(ServerToken serverToken) {
        this.serverToken = serverToken;
        return this;
    }

    /**
     * All handlers share one pattern: serialize the request, delegate with the enum that names the
     * call, send the single response, then complete.
     */
    @Override
    public void createOrGetStream(IngestionV2.CreateOrGetStreamRequest request,
                                  StreamObserver<IngestionV2.CreateOrGetStreamResponse> responseObserver) {
        try {
            // The enum passed here must match the response type of this handler, because
            // buildGatewayRpcCallResponse picks its result type only from the caller's assignment.
            IngestionV2.CreateOrGetStreamResponse response = buildGatewayRpcCallResponse(Ingestion.MethodEnum.CREATE_OR_GET_STREAM_V2
                    , RequestConstructor.toReqString(request));
            responseObserver.onNext(response);
        } catch (IOException e) {
            // Only toReqString can raise this checked exception, since buildGatewayRpcCallResponse
            // wraps its own IOExceptions. When it does, the RuntimeException leaves the handler
            // before onNext and onCompleted, so the caller gets an error and no response.
            throw new RuntimeException(e);
        }
        responseObserver.onCompleted();
    }

    @Override
    public void closeStream(IngestionV2.CloseStreamRequest request,
                            StreamObserver<IngestionV2.CloseStreamResponse> responseObserver) {
        try {
            IngestionV2.CloseStreamResponse response = buildGatewayRpcCallResponse(Ingestion.MethodEnum.CLOSE_STREAM_V2
                    , RequestConstructor.toReqString(request));
            responseObserver.onNext(response);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        responseObserver.onCompleted();
    }

    @Override
    public void getRouteWorkers(IngestionV2.GetRouteWorkersRequest request,
                                StreamObserver<IngestionV2.GetRouteWorkersResponse> responseObserver) {
        try {
            IngestionV2.GetRouteWorkersResponse response = buildGatewayRpcCallResponse(Ingestion.MethodEnum.GET_ROUTE_WORKER_V2
                    , RequestConstructor.toReqString(request));
            responseObserver.onNext(response);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        responseObserver.onCompleted();
    }

    @Override
    public void commit(IngestionV2.CommitRequest request,
                       StreamObserver<IngestionV2.CommitResponse> responseObserver) {
        try {
            // Token checking runs only when the request carries a token list. Empty entries are
            // skipped, and every other entry must equal the configured token.
            if (request.hasServerTokenList()) {
                IngestionV2.ServerTokenList serverTokenList = request.getServerTokenList();
                for (int i = 0; i < serverTokenList.getServerTokenCount(); i++) {
                    if (serverTokenList.getServerToken(i).isEmpty()) {
                        continue;
                    }
                    // On a mismatch, checkArgument throws IllegalArgumentException. This is not an
                    // IOException, so it escapes the catch and no response or completion is sent.
                    // For example, with a configured token "abc", the list ["", "abc"] passes and
                    // ["abc", "x"] fails at index 1.
                    Preconditions.checkArgument(serverToken.getServerToken().equals(serverTokenList.getServerToken(i)));
                }
            }

            // Reached only when every non-empty token matched, and the response is always SUCCESS.
            IngestionV2.CommitResponse response = buildGatewayRpcCallResponse(Ingestion.MethodEnum.COMMIT_V2
                    , RequestConstructor.toReqString(request));
            responseObserver.onNext(response);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        responseObserver.onCompleted();
    }

    @Override
    public void asyncCommit(IngestionV2.CommitRequest request,
                            StreamObserver<IngestionV2.CommitResponse> responseObserver) {
        try {
            // Same token rule as commit: blank entries are ignored and any non-empty entry that
            // differs aborts the call with IllegalArgumentException.
            if (request.hasServerTokenList()) {
                IngestionV2.ServerTokenList serverTokenList = request.getServerTokenList();
                for (int i = 0; i < serverTokenList.getServerTokenCount(); i++) {
                    if (serverTokenList.getServerToken(i).isEmpty()) {
                        continue;
                    }
                    Preconditions.checkArgument(serverToken.getServerToken().equals(serverTokenList.getServerToken(i)));
                }
            }
            // Unlike the synchronous commit, the response built for this enum also carries a fixed
            // commit id.
            IngestionV2.CommitResponse response = buildGatewayRpcCallResponse(Ingestion.MethodEnum.ASYNC_COMMIT_V2
                    , RequestConstructor.toReqString(request));
            responseObserver.onNext(response);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        responseObserver.onCompleted();
    }

    @Override
    public void checkCommitResult(IngestionV2.CheckCommitResultRequest request,
                                  StreamObserver<IngestionV2.CheckCommitResultResponse> responseObserver) {
        try {
            // The result is always reported as finished, so a client polling after asyncCommit
            // stops at its first check.
            IngestionV2.CheckCommitResultResponse response = buildGatewayRpcCallResponse(Ingestion.MethodEnum.CHECK_COMMIT_RESULT_V2
                    , RequestConstructor.toReqString(request));
            responseObserver.onNext(response);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        responseObserver.onCompleted();
    }

    @Override
    public void handleSchemaChange(IngestionV2.SchemaChangeRequest request,
                                   StreamObserver<IngestionV2.SchemaChangeResponse> responseObserver) {
        try {
            // Schema changes are only acknowledged; nothing about the stream schemas kept by the
            // meta helpers is changed.
            IngestionV2.SchemaChangeResponse response = buildGatewayRpcCallResponse(Ingestion.MethodEnum.SCHEMA_CHANGE
                    , RequestConstructor.toReqString(request));
            responseObserver.onNext(response);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        responseObserver.onCompleted();
    }

    @Override
    public void createBulkLoadStream(IngestionV2.CreateBulkLoadStreamRequest request,
                                     StreamObserver<IngestionV2.CreateBulkLoadStreamResponse> responseObserver) {
        try {
            // Success depends on the status MockBulkLoadStream reports for the table, and a
            // successful create clears any state recorded earlier for that stream id.
            IngestionV2.CreateBulkLoadStreamResponse response = buildGatewayRpcCallResponse(Ingestion.MethodEnum.CREATE_BULK_LOAD_STREAM_V2
                    , RequestConstructor.toReqString(request));
            responseObserver.onNext(response);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        responseObserver.onCompleted();
    }

    @Override
    public void commitBulkLoadStream(IngestionV2.CommitBulkLoadStreamRequest request,
                                     StreamObserver<IngestionV2.CommitBulkLoadStreamResponse> responseObserver) {
        try {
            // Records the commit or abort outcome in bulkLoadStates, which later getBulkLoadStream
            // responses report.
            IngestionV2.CommitBulkLoadStreamResponse response = buildGatewayRpcCallResponse(Ingestion.MethodEnum.COMMIT_BULK_LOAD_STREAM_V2
                    , RequestConstructor.toReqString(request));
            responseObserver.onNext(response);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        responseObserver.onCompleted();
    }

    @Override
    public void getBulkLoadStream(IngestionV2.GetBulkLoadStreamRequest request,
                                  StreamObserver<IngestionV2.GetBulkLoadStreamResponse> responseObserver) {
        try {
            // The returned info reflects a commit or abort recorded for the stream, if there is
            // one.
            IngestionV2.GetBulkLoadStreamResponse response = buildGatewayRpcCallResponse(Ingestion.MethodEnum.GET_BULK_LOAD_STREAM_V2
                    , RequestConstructor.toReqString(request));
            responseObserver.onNext(response);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        responseObserver.onCompleted();
    }

    @Override
    public void openBulkLoadStreamWriter(IngestionV2.OpenBulkLoadStreamWriterRequest request,
                                         StreamObserver<IngestionV2.OpenBulkLoadStreamWriterResponse> responseObserver) {
        try {
            // Reports the writer config in proxy mode.
            IngestionV2.OpenBulkLoadStreamWriterResponse response = buildGatewayRpcCallResponse(Ingestion.MethodEnum.OPEN_BULK_LOAD_STREAM_WRITER_V2
                    , RequestConstructor.toReqString(request));
            responseObserver.onNext(response);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        responseObserver.onCompleted();
    }

    @Override
    public void finishBulkLoadStreamWriter(IngestionV2.FinishBulkLoadStreamWriterRequest request,
                                           StreamObserver<IngestionV2.FinishBulkLoadStreamWriterResponse> responseObserver) {
        try {
            // Adds the files and lengths in the request to the stream's file map, which
            // getBulkLoadFiles exposes.
            IngestionV2.FinishBulkLoadStreamWriterResponse response = buildGatewayRpcCallResponse(Ingestion.MethodEnum.FINISH_BULK_LOAD_STREAM_WRITER_V2
                    , RequestConstructor.toReqString(request));
            responseObserver.onNext(response);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        responseObserver.onCompleted();
    }

    @Override
    public void getBulkLoadStreamStsToken(IngestionV2.GetBulkLoadStreamStsTokenRequest request,
                                          StreamObserver<IngestionV2.GetBulkLoadStreamStsTokenResponse> responseObserver) {
        try {
            // Only the staging path of the non-proxy writer config is returned to the caller.
            IngestionV2.GetBulkLoadStreamStsTokenResponse response = buildGatewayRpcCallResponse(Ingestion.MethodEnum.GET_BULK_LOAD_STREAM_STS_TOKEN_V2
                    , RequestConstructor.toReqString(request));
            responseObserver.onNext(response);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        responseObserver.onCompleted();
    }

    /**
     * Public so that tests can build the expected response for a serialized request directly. The
     * result is an unchecked cast, so assigning it to a type other than the one built for
     * methodEnum fails with ClassCastException at the caller, not here.
     */
    public <T extends AbstractMessage> T buildGatewayRpcCallResponse(Ingestion.MethodEnum methodEnum,
                                                                     String reqData) {
        try {
            switch (methodEnum) {
                case CREATE_OR_GET_STREAM_V2:
                    // Parsing the string back shows that the request survives the toReqString
                    // round trip, and a parse failure surfaces as an IOException that is wrapped
                    // below.
                    IngestionV2.CreateOrGetStreamRequest createOrGetStreamRequest = RequestConstructor.getRequest(Ingestion.MethodEnum.CREATE_OR_GET_STREAM_V2, reqData);
                    IngestionV2.TableIdentifier tableIdentifier = createOrGetStreamRequest.getTableIdent();
                    String schemaName = tableIdentifier.getSchemaName();
                    String tableName = tableIdentifier.getTableName();
                    Ingestion.IGSTableType tableType;
                    IngestionV2.StreamSchema streamSchema = null;
                    // The order of these checks matters: a schema name that contains both "json"
                    // and "struct" is served by the JSON metadata helper.
                    if (schemaName.contains("json")) {
                        tableType = MockJsonStructStreamMeta.getTableType(schemaName, tableName);
                        streamSchema = MockJsonStructStreamMeta.getTableMeta(tableType);
                    } else if (schemaName.contains("struct")) {
                        tableType = MockStructStreamMeta.getTableType(schemaName, tableName);
                        streamSchema = MockStructStreamMeta.getTableMeta(tableType);
                    } else {
                        tableType = MockStreamMeta.getTableType(schemaName, tableName);
                        streamSchema = MockStreamMeta.getTableMeta(tableType);
                    }
                    // The client is told to commit only for ACID tables. Every other table type
                    // returned by the meta helpers gets false.
                    boolean requireCommit = (tableType == Ingestion.IGSTableType.ACID);
                    if (this.needRedirectMap.containsKey(IngestionV2.Code.NEED_REDIRECT)) {
                        // Reads the current count, which the replace call below then uses as the
                        // expected old value.
                        int needRedirect = this.needRedirectMap.get(IngestionV2.Code.NEED_REDIRECT);
                        // Taken only if no other call took it first, so each redirect is returned once.
                        if (needRedirect > 0 && this.needRedirectMap.replace(IngestionV2.Code.NEED_REDIRECT,
                                needRedirect, needRedirect - 1)) {
                            // A redirect response carries only the status, with no schema or
                            // commit flag. If another thread changes the count between the get and
                            // the replace, this call falls through to the SUCCESS response instead
                            // of retrying.
                            return (T) IngestionV2.CreateOrGetStreamResponse.newBuilder()
                                    .setStatus(IngestionV2.ResponseStatus.newBuilder()
                                            .setCode(IngestionV2.Code.NEED_REDIRECT)
                                            .build())
                                    .build();
                        }
                    }
                    // The stream is always reported as already existing, whatever the table.
                    return (T) IngestionV2.CreateOrGetStreamResponse.newBuilder()
                            .setStatus(IngestionV2.ResponseStatus.newBuilder()
                                    .setCode(IngestionV2.Code.SUCCESS)
                                    .build())
                            .setDataSchema(streamSchema)
                            .setAlreadyExists(true)
                            .setRequireCommit(requireCommit)
                            .build();
                case CLOSE_STREAM_V2:
                    // The parsed request is discarded, but a parse failure still ends the call
                    // with a RuntimeException. Any request that parses gets SUCCESS.
                    RequestConstructor.getRequest(Ingestion.MethodEnum.CLOSE_STREAM_V2, reqData);
                    return (T) IngestionV2.CloseStreamResponse.newBuilder()
                            .setStatus(IngestionV2.ResponseStatus.newBuilder()
                                    .setCode(IngestionV2.Code.SUCCESS)
                                    .build())
                            .build();

                // Converts each worker tuple from the older Ingestion message type to the V2 type,
                // copying host and port only. The response sets no status field.
                case GET_ROUTE_WORKER_V2:
                    List<IngestionV2.HostPortTuple> workers = new ArrayList<>();
                    for (Ingestion.HostPortTuple hostPortTuple : workersSupplier.get()) {
                        workers.add(IngestionV2.HostPortTuple.newBuilder()
                                .setHost(hostPortTuple.getHost())
                                .setPort(hostPortTuple.getPort())
                                .build());
                    }
                    return (T) IngestionV2.GetRouteWorkersResponse.newBuilder()
                            .addAllTuple(workers)
                            .build();

                // Token checks happen in the commit handler before this point, so the response
                // here is unconditionally SUCCESS.
                case COMMIT_V2:
                    return (T) IngestionV2.CommitResponse.newBuilder()
                            .setStatus(IngestionV2.ResponseStatus.newBuilder()
                                    .setCode(IngestionV2.Code.SUCCESS)
                                    .build())
                            .build();

                case ASYNC_COMMIT_V2:
                    // The commit id is the same constant, 1001, for every call, so tests can
                    // expect exactly that value.
                    return (T) IngestionV2.CommitResponse.newBuilder()
                            .setStatus(IngestionV2.ResponseStatus.newBuilder()
                                    .setCode(IngestionV2.Code.SUCCESS)
                                    .build())
                            .setCommitId(1001L)
                            .build();

                // Every check reports the commit as finished and successful, whatever commit id
                // was asked about.
                case CHECK_COMMIT_RESULT_V2:
                    return (T) IngestionV2.CheckCommitResultResponse.newBuilder()
                            .setStatus(IngestionV2.ResponseStatus.newBuilder()
                                    .setCode(IngestionV2.Code.SUCCESS)
                                    .build())
                            .setFinished(true)
                            .build();

                // Always SUCCESS, and the request is not parsed.
                case SCHEMA_CHANGE:
                    return (T) IngestionV2.SchemaChangeResponse.newBuilder()
                            .setStatus(IngestionV2.ResponseStatus.newBuilder()
                                    .setCode(IngestionV2.Code.SUCCESS)
                                    .build())
                            .build();
                case CREATE_BULK_LOAD_STREAM_V2:
                    IngestionV2.CreateBulkLoadStreamRequest createBulkLoadStreamRequest = RequestConstructor.getRequest(Ingestion.MethodEnum.CREATE_BULK_LOAD_STREAM_V2, reqData);
                    IngestionV2.TableIdentifier createIdentifier = createBulkLoadStreamRequest.getIdentifier();
                    // The status comes from MockBulkLoadStream for the table identifier alone; the
                    // controller's own maps play no part in the decision.
                    MockBulkLoadStream.StreamStatus createStatus = MockBulkLoadStream.getStreamStatus(createIdentifier);

                    // Creation succeeds only for CREATE_ABLE. JOIN_ABLE and every other status
                    // produce FAILED with no info.
                    if (createStatus == MockBulkLoadStream.StreamStatus.CREATE_ABLE) {
                        IngestionV2.BulkLoadStreamInfo info = MockBulkLoadStream.getStreamInfo(createIdentifier, createBulkLoadStreamRequest.getOperation());
                        // Removing the recorded state and files makes a re-created stream id start
                        // fresh. A later getBulkLoadStream then falls back to the state in the
                        // mock info, and getBulkLoadFiles returns empty until writers finish
                        // again.
                        bulkLoadStates.remove(info.getStreamId());
                        bulkLoadFiles.remove(info.getStreamId());
                        return (T) IngestionV2.CreateBulkLoadStreamResponse.newBuilder()
                                .setStatus(IngestionV2.ResponseStatus.newBuilder()
                                        .setCode(IngestionV2.Code.SUCCESS)
                                        .build())
                                .setInfo(info)
                                .build();
                    }
                    return (T) IngestionV2.CreateBulkLoadStreamResponse.newBuilder()
                            .setStatus(IngestionV2.ResponseStatus.newBuilder()
                                    .setCode(IngestionV2.Code.FAILED)
                                    .build())
                            .build();


                case GET_BULK_LOAD_STREAM_V2:
                    IngestionV2.GetBulkLoadStreamRequest getBulkLoadStreamRequest = RequestConstructor.getRequest(Ingestion.MethodEnum.GET_BULK_LOAD_STREAM_V2, reqData);
                    IngestionV2.TableIdentifier getIdentifier = getBulkLoadStreamRequest.getIdentifier();
                    MockBulkLoadStream.StreamStatus getStatus = MockBulkLoadStream.getStreamStatus(getIdentifier);

                    // Unlike creation, lookup accepts both JOIN_ABLE and CREATE_ABLE.
                    if (getStatus == MockBulkLoadStream.StreamStatus.JOIN_ABLE || getStatus == MockBulkLoadStream.StreamStatus.CREATE_ABLE) {
                        // The info is always built for BL_APPEND, whatever operation the stream
                        // was created with.
                        IngestionV2.BulkLoadStreamInfo info = MockBulkLoadStream.getStreamInfo(getIdentifier, IngestionV2.BulkLoadStreamOperation.BL_APPEND);
                        // A state recorded by a commit or abort overrides the mock's default. For
                        // example, after an ABORT_STREAM commit the response shows BL_CANCELLED;
                        // after a later create of the same id it shows the mock state again.
                        info = info.toBuilder().setState(bulkLoadStates.getOrDefault(info.getStreamId(), info.getState())).build();
                        return (T) IngestionV2.GetBulkLoadStreamResponse.newBuilder()
                                .setStatus(IngestionV2.ResponseStatus.newBuilder()
                                        .setCode(IngestionV2.Code.SUCCESS)
                                        .build())
                                .setInfo(info)
                                .build();
                    }
                    return (T) IngestionV2.GetBulkLoadStreamResponse.newBuilder()
                            .setStatus(IngestionV2.ResponseStatus.newBuilder()
                                    .setCode(IngestionV2.Code.FAILED)
                                    .build())
                            .build();

                // Always succeeds, independent of the stream's status. The mock runs no load job,
                // so a committed stream is COMMIT_SUCCESS at once.
                case COMMIT_BULK_LOAD_STREAM_V2:
                    IngestionV2.CommitBulkLoadStreamRequest commitRequest = RequestConstructor.getRequest(Ingestion.MethodEnum.COMMIT_BULK_LOAD_STREAM_V2, reqData);
                    // ABORT_STREAM maps to BL_CANCELLED and any other commit mode maps to
                    // BL_COMMIT_SUCCESS. A second commit for the same id overwrites the first, and
                    // the stream id is not checked against any created stream.
                    bulkLoadStates.put(commitRequest.getStreamId(), commitRequest.getCommitMode() == IngestionV2.CommitBulkLoadStreamRequest.CommitMode.ABORT_STREAM
                            ? IngestionV2.BulkLoadStreamState.BL_CANCELLED : IngestionV2.BulkLoadStreamState.BL_COMMIT_SUCCESS);
                    return (T) IngestionV2.CommitBulkLoadStreamResponse.newBuilder()
                            .setStatus(IngestionV2.ResponseStatus.newBuilder()
                                    .setCode(IngestionV2.Code.SUCCESS)
                                    .build())
                            .build();

                case OPEN_BULK_LOAD_STREAM_WRITER_V2:
                    IngestionV2.OpenBulkLoadStreamWriterRequest openBulkLoadStreamWriterRequest = RequestConstructor.getRequest(Ingestion.MethodEnum.OPEN_BULK_LOAD_STREAM_WRITER_V2, reqData);
                    IngestionV2.TableIdentifier openIdentifier = openBulkLoadStreamWriterRequest.getIdentifier();
                    MockBulkLoadStream.StreamStatus openStatus = MockBulkLoadStream.getStreamStatus(openIdentifier);

                    // Writers may open on a stream that can be joined or created; any other status
                    // gives FAILED with no config.
                    if (openStatus == MockBulkLoadStream.StreamStatus.JOIN_ABLE || openStatus == MockBulkLoadStream.StreamStatus.CREATE_ABLE) {
                        // Proxy mode is requested for writers; the STS token path below asks for
                        // the non-proxy config of the same table.
                        boolean isProxy = true;
                        IngestionV2.BulkLoadStreamWriterConfig writerConfig = MockBulkLoadStream.getWriteConfig(openIdentifier, isProxy);
                        return (T) IngestionV2.OpenBulkLoadStreamWriterResponse.newBuilder()
                                .setStatus(IngestionV2.ResponseStatus.newBuilder()
                                        .setCode(IngestionV2.Code.SUCCESS)
                                        .build())
                                .setConfig(writerConfig)
                                .build();

                    }
                    return (T) IngestionV2.OpenBulkLoadStreamWriterResponse.newBuilder()
                            .setStatus(IngestionV2.ResponseStatus.newBuilder()
                                    .setCode(IngestionV2.Code.FAILED)
                                    .build())
                            .build();

                case FINISH_BULK_LOAD_STREAM_WRITER_V2:
                    IngestionV2.FinishBulkLoadStreamWriterRequest finishRequest = RequestConstructor.getRequest(Ingestion.MethodEnum.FINISH_BULK_LOAD_STREAM_WRITER_V2, reqData);
                    // computeIfAbsent installs the sorted concurrent map atomically, so concurrent
                    // writers of one stream add to the same map and none of them replaces
                    // another's.
                    Map<String, Long> files = bulkLoadFiles.computeIfAbsent(finishRequest.getStreamId(), id -> new ConcurrentSkipListMap<>());
                    // Files and lengths are read as parallel lists by index. A file name reported
                    // again, by the same or another writer, keeps only its latest length.
                    for (int i = 0; i < finishRequest.getWrittenFilesCount(); i++) {
                        files.put(finishRequest.getWrittenFiles(i), finishRequest.getWrittenLengths(i));
                    }
                    return (T) IngestionV2.FinishBulkLoadStreamWriterResponse.newBuilder()
                            .setStatus(IngestionV2.ResponseStatus.newBuilder()
                                    .setCode(IngestionV2.Code.SUCCESS)
                                    .build())
                            .build();
                case GET_BULK_LOAD_STREAM_STS_TOKEN_V2:
                    IngestionV2.GetBulkLoadStreamStsTokenRequest getBulkLoadStreamStsTokenRequest = RequestConstructor.getRequest(Ingestion.MethodEnum.GET_BULK_LOAD_STREAM_STS_TOKEN_V2, reqData);
                    IngestionV2.TableIdentifier stsTokenIdentifier = getBulkLoadStreamStsTokenRequest.getIdentifier();
                    MockBulkLoadStream.StreamStatus stsTokenStatus = MockBulkLoadStream.getStreamStatus(stsTokenIdentifier);

                    // The same status rule as opening a writer applies here.
                    if (stsTokenStatus == MockBulkLoadStream.StreamStatus.JOIN_ABLE || stsTokenStatus == MockBulkLoadStream.StreamStatus.CREATE_ABLE) {
                        boolean isProxy = false;
                        // Only the staging path is taken from this config; the rest of it is not
                        // returned.
                        IngestionV2.BulkLoadStreamWriterConfig writerConfig = MockBulkLoadStream.getWriteConfig(stsTokenIdentifier, isProxy);
                        return (T) IngestionV2.GetBulkLoadStreamStsTokenResponse.newBuilder()
                                .setStatus(IngestionV2.ResponseStatus.newBuilder()
                                        .setCode(IngestionV2.Code.SUCCESS)
                                        .build())
                                .setStagingPath(writerConfig.getStagingPath())
                                .build();

                    }
                    return (T) IngestionV2.GetBulkLoadStreamStsTokenResponse.newBuilder()
                            .setStatus(IngestionV2.ResponseStatus.newBuilder()
                                    .setCode(IngestionV2.Code.FAILED)
                                    .build())
                            .build();

                default:
                    // Any method enum without a case here, including those of older non-V2 calls,
                    // fails with UnsupportedOperationException.
                    throw new UnsupportedOperationException("not support method " + methodEnum);
            }
        } catch (IOException ioe) {
            // IOExceptions from parsing reqData are turned into unchecked exceptions, which is why
            // this method declares no checked exception and the handlers need not catch one from
            // it.
            throw new RuntimeException(ioe);
        }
    }
}
