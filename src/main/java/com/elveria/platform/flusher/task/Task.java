/*
 * Contract for a write unit: an id, its buffer, call and skip paths that return futures, and its
 * result future.
 */
package com.elveria.platform.flusher.task;

import com.elveria.platform.flusher.buffer.Buffer;

import java.util.concurrent.CompletableFuture;

public interface Task {
    long getId();

    Buffer getBuffer();

    CompletableFuture<?> skipCall(Throwable t);

    CompletableFuture<?> call();

    CompletableFuture<?> getFuture();
}
