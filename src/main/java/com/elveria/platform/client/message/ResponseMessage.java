package com.elveria.platform.client.message;

/**
 * An answer as the session's callbacks see it: its batch id and its status code number.
 */
public interface ResponseMessage<T> {
    long getBatchId();

    int getStatusCode();

    T getOriginal();
}
