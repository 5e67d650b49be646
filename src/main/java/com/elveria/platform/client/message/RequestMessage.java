package com.elveria.platform.client.message;

/**
 * A request as the session's callbacks see it.
 */
public interface RequestMessage<T> {
    long getBatchId();

    T getOriginal();
}
