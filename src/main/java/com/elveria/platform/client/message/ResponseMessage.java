package com.elveria.platform.client.message;

/**
 * An answer as the session's callbacks see it: its batch id and its status code number.
 */
public interface ResponseMessage<T> {
    long getBatchId();

    int getStatusCode();

    T getOriginal();

    static <T> ResponseMessage<T> of(T original, long batchId, int statusCode) {
        return new ResponseMessage<T>() {
            @Override
            public long getBatchId() {
                return batchId;
            }

            @Override
            public int getStatusCode() {
                return statusCode;
            }

            @Override
            public T getOriginal() {
                return original;
            }
        };
    }
}
