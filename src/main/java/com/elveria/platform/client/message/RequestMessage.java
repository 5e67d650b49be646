/*
 * Pairs a request with its batch id; of wraps any request type together with a batch id given
 * separately, without reading the id from the request.
 */
package com.elveria.platform.client.message;

/**
 * A request as the session's callbacks see it.
 */
public interface RequestMessage<T> {
    long getBatchId();

    T getOriginal();

    static <T> RequestMessage<T> of(T original, long batchId) {
        return new RequestMessage<T>() {
            @Override
            public long getBatchId() {
                return batchId;
            }

            @Override
            public T getOriginal() {
                return original;
            }
        };
    }
}
