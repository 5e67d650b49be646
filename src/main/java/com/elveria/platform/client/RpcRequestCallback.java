package com.elveria.platform.client;

import java.util.concurrent.CompletableFuture;

/**
 * Called by the tasks around each send: onSuccess registers the request and the future its answer
 * completes, before the request goes out; onFailure reports a send that threw.
 */
public interface RpcRequestCallback<T> {
    void setTargetHost(String targetHost);

    void onSuccess(T request, CompletableFuture<?> future);

    void onFailure(T request, CompletableFuture<?> future, Throwable t);
}
