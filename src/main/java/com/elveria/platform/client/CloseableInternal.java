package com.elveria.platform.client;

import com.elveria.platform.common.Constant;

import java.io.Closeable;
import java.io.IOException;

/**
 * A resource closed with a bounded wait. The no-argument close waits the JVM-wide default,
 * Constant.CLOSEABLE_INTERNAL_DEFAULT_WAIT_TIME_MS, read at the time of the call.
 */
public interface CloseableInternal extends Closeable {

    void close(long waitTimeMs) throws IOException;

    @Override
    default void close() throws IOException {
        close(Constant.CLOSEABLE_INTERNAL_DEFAULT_WAIT_TIME_MS);
    }
}
