/*
 * Defines how writers use a flusher. They acquire a buffer, fill it, submit it as a Task, and the
 * buffer comes back through returnBuffer. getException exposes the shared first failure. Builder
 * picks the implementation from the flush mode.
 */
package com.elveria.platform.flusher;

import com.elveria.platform.client.api.FlushMode;
import com.elveria.platform.client.api.Options;
import com.elveria.platform.flusher.buffer.Buffer;
import com.elveria.platform.flusher.task.Task;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

public interface Flusher {
    void init();

    void executorTask(Task task) throws IOException;

    Buffer acquireBuffer() throws IOException;

    void returnBuffer(Buffer buffer);

    AtomicReference<IOException> getException();

    void waitOnNoBufferInFlight() throws IOException;

    void close(boolean wait) throws IOException;

    class Builder {
        public static Flusher build(Options options) {
            // Uses DEFAULT buffers, which keep operations as one flat list.
            return build(options, Buffer.Type.DEFAULT);
        }

        public static Flusher build(Options options, Buffer.Type bufferType) {
            Flusher flusher = null;
            FlushMode flushMode = options.getFlushMode();
            // AUTO_FLUSH_BACKGROUND builds AsyncFlusher, and both AUTO_FLUSH_SYNC and MANUAL_FLUSH
            // build SyncFlusher. Any other mode throws IllegalArgumentException, and a null mode
            // fails at the switch with NullPointerException.
            switch (flushMode) {
                case AUTO_FLUSH_BACKGROUND:
                    flusher = new AsyncFlusher(options, bufferType);
                    break;
                case AUTO_FLUSH_SYNC:
                case MANUAL_FLUSH:
                    flusher = new SyncFlusher(options, bufferType);
                    break;
                default:
                    throw new IllegalArgumentException(String.format("not support flush mode %s", flushMode));
            }
            return flusher;
        }
    }

}
