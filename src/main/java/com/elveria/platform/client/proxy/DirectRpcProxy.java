/*
 * Keeps one lazily opened plaintext channel to a fixed address and turns each controller method
 * enum into an async call on it. open must run before any call, because rpcProxyCallAsync and
 * dummyValidAsync read the channel once and throw IOException while it is null. close shuts the
 * channel down and sets it back to null, after which open builds a fresh one. Each RPC goes
 * through call, which adapts a unary stub method to a CompletableFuture. dummyValidAsync instead
 * follows channel state changes until the channel is ready or has failed.
 */
package com.elveria.platform.client.proxy;

import com.elveria.platform.client.api.ClientContext;
import com.elveria.platform.util.Pair;

import cz.calvadex.ingestion.IGSControllerServiceGrpc;
import cz.calvadex.ingestion.Ingestion;
import cz.calvadex.ingestion.v2.IGSRouterServiceGrpc;
import cz.calvadex.ingestion.v2.IngestionControllerServiceGrpc;
import cz.shade.com.google.protobuf.AbstractMessage;
import cz.shade.io.grpc.ConnectivityState;
import cz.shade.io.grpc.ManagedChannel;
import cz.shade.io.grpc.ManagedChannelBuilder;
import cz.shade.io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/**
 * Calls the controller (or, for GET_ROUTER_CONTROLLER_ADDRESS, the router) over one plaintext
 * gRPC channel. Each Ingestion.MethodEnum goes to its RPC: the V1 ones to IGSControllerService,
 * the V2 ones to IngestionControllerService. The address is the first of the context's
 * controller addresses unless one is given.
 */
public class DirectRpcProxy implements RpcProxy {
    private final ClientContext context;
    private final Pair<String, Integer> address;
    /**
     * volatile because calls read it without the lock that open and close hold; each call copies
     * it to a local once, so a concurrent close cannot null it in the middle of a call.
     */
    private volatile ManagedChannel channel;

    public DirectRpcProxy(ClientContext context) {
        // Uses the first controller address; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        this(context, context.crlAddrs().get(0));
    }

    public DirectRpcProxy(ClientContext context, Pair<String, Integer> address) {
        this.context = context;
        this.address = address;
    }

    @Override
    public synchronized void open() throws IOException {
        // A second open while a channel exists does nothing, so one channel serves all calls.
        if (channel == null) {
            LOG.info("open rpc proxy to {}", address);
            channel = ManagedChannelBuilder.forAddress(address.getFirst(), address.getSecond())
                    .usePlaintext()
                    .build();
        }
    }

    @Override
    public synchronized void close(long waitMs) throws IOException {
        if (channel == null) {
            return;
        }
        // Graceful shutdown comes first, giving running calls up to waitMs to finish; after that,
        // or on interrupt, shutdownNow cancels them.
        channel.shutdown();
        try {
            if (!channel.awaitTermination(waitMs, TimeUnit.MILLISECONDS)) {
                channel.shutdownNow();
            }
        } catch (InterruptedException e) {
            channel.shutdownNow();
        }
        // Cleared even after a forced shutdown, so a later open starts a new channel.
        channel = null;
    }

    @Override
    public ClientContext getClientContext() {
        return context;
    }

    @Override
    public <T extends AbstractMessage, R extends AbstractMessage> CompletableFuture<R> rpcProxyCallAsync(
            Ingestion.MethodEnum method, T request) throws IOException {
        ManagedChannel ch = channel;
        if (ch == null) {
            throw new IOException("rpc proxy to " + address + " is not open.");
        }
        // Both stubs are lightweight views on the same channel, built on every call, though a
        // given method uses only one of them.
        IGSControllerServiceGrpc.IGSControllerServiceStub v1 = IGSControllerServiceGrpc.newStub(ch);
        IngestionControllerServiceGrpc.IngestionControllerServiceStub v2 = IngestionControllerServiceGrpc.newStub(ch);
        // Message types are not checked here. A request of the wrong type throws
        // ClassCastException when the stub method is invoked, before any future is returned.
        switch (method) {
            case GET_TABLE_META:
                return call(v1::getTableMeta, request);
            case CREATE_TABLET:
                return call(v1::createTablet, request);
            case GET_MUTATE_WORKER:
                return call(v1::getMutateWorkers, request);
            case COMMIT_TABLET:
                return call(v1::commitTablets, request);
            case DROP_TABLET:
                return call(v1::dropTablets, request);
            case CHECK_TABLE_EXISTS:
                return call(v1::checkTableExists, request);
            case CREATE_OR_GET_STREAM_V2:
                return call(v2::createOrGetStream, request);
            case CLOSE_STREAM_V2:
                return call(v2::closeStream, request);
            case GET_ROUTE_WORKER_V2:
                return call(v2::getRouteWorkers, request);
            case COMMIT_V2:
                return call(v2::commit, request);
            case ASYNC_COMMIT_V2:
                return call(v2::asyncCommit, request);
            case CHECK_COMMIT_RESULT_V2:
                return call(v2::checkCommitResult, request);
            case SCHEMA_CHANGE:
                return call(v2::handleSchemaChange, request);
            case CREATE_BULK_LOAD_STREAM_V2:
                return call(v2::createBulkLoadStream, request);
            case GET_BULK_LOAD_STREAM_V2:
                return call(v2::getBulkLoadStream, request);
            case COMMIT_BULK_LOAD_STREAM_V2:
                return call(v2::commitBulkLoadStream, request);
            case OPEN_BULK_LOAD_STREAM_WRITER_V2:
                return call(v2::openBulkLoadStreamWriter, request);
            case FINISH_BULK_LOAD_STREAM_WRITER_V2:
                return call(v2::finishBulkLoadStreamWriter, request);
            case GET_BULK_LOAD_STREAM_STS_TOKEN_V2:
                return call(v2::getBulkLoadStreamStsToken, request);
            case GET_ROUTER_CONTROLLER_ADDRESS:
                // The router stub is built on this same channel, so it reaches the router at this
                // proxy's address.
                return call(IGSRouterServiceGrpc.newStub(ch)::getControllerAddress, request);
            default:
                // An enum value without a case throws at once instead of returning a failed
                // future.
                throw new IOException("not support rpc method " + method);
        }
    }

    @SuppressWarnings("unchecked")
    private static <Q, P, R> CompletableFuture<R> call(BiConsumer<Q, StreamObserver<P>> rpc, Object request) {
        CompletableFuture<P> future = new CompletableFuture<>();
        rpc.accept((Q) request, new StreamObserver<P>() {
            @Override
            public void onNext(P response) {
                future.complete(response);
            }

            @Override
            public void onError(Throwable t) {
                future.completeExceptionally(t);
            }

            @Override
            public void onCompleted() {
                future.completeExceptionally(new IOException("rpc completed without a response."));
            }
        });
        // The cast from P to R is unchecked, so a caller expecting the wrong response type gets a
        // ClassCastException only when it reads the result.
        return (CompletableFuture<R>) future;
    }

    /**
     * Echoes str once the channel is connected, or fails if it cannot connect.
     */
    @Override
    public CompletableFuture<String> dummyValidAsync(String str) throws IOException {
        ManagedChannel ch = channel;
        if (ch == null) {
            throw new IOException("rpc proxy to " + address + " is not open.");
        }
        CompletableFuture<String> future = new CompletableFuture<>();
        // getState(true) asks an idle channel to start connecting, so this first check also starts
        // the connection.
        awaitReady(ch, ch.getState(true), str, future);
        return future;
    }

    /**
     * Re-registers on every state change. IDLE or CONNECTING wait for the next change, READY
     * completes with str, and TRANSIENT_FAILURE or SHUTDOWN fail the future. For example, IDLE ->
     * CONNECTING -> READY completes after two callbacks.
     */
    private static void awaitReady(ManagedChannel ch, ConnectivityState state, String str,
                                   CompletableFuture<String> future) {
        if (state == ConnectivityState.READY) {
            future.complete(str);
        } else if (state == ConnectivityState.TRANSIENT_FAILURE || state == ConnectivityState.SHUTDOWN) {
            future.completeExceptionally(new IOException("channel state " + state));
        } else {
            // notifyWhenStateChanged fires once, when the state differs from the one given, and
            // getState(true) again nudges an idle channel to connect.
            ch.notifyWhenStateChanged(state, () -> awaitReady(ch, ch.getState(true), str, future));
        }
    }
}
