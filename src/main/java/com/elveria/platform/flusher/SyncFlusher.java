/*
 * Flushes tasks one at a time on a single daemon thread. init, called from BaseFlusher's
 * constructor, starts the thread before the buffer pool is filled. The loop takes tasks in id
 * order, runs or skips each, and blocks on its future before polling again, so at most one task is
 * in flight. close drains the queue, waits for buffers and then interrupts the thread.
 */
package com.elveria.platform.flusher;

import com.elveria.platform.client.api.Options;
import com.elveria.platform.flusher.buffer.Buffer;
import com.elveria.platform.flusher.task.Task;
import com.elveria.platform.util.Util;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class SyncFlusher extends BaseFlusher {
    private Thread flushThread;

    public SyncFlusher(Options options, Buffer.Type bufferType) {
        super(options, bufferType);
    }

    @Override
    public void init() {
        LOG.info("SyncFlusher init with nThreads {}", 1);
        flushThread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    CompletableFuture<?> future;
                    Task task = flushQueue.poll(200, TimeUnit.MILLISECONDS);
                    if (task != null) {
                        try {
                            // After the first recorded failure, remaining tasks are handed to
                            // skipCall rather than executed.
                            if (getException().get() != null) {
                                future = task.skipCall(getException().get());
                            } else {
                                future = task.call();
                            }
                            // Returns the buffer to the pool and records a failed completion.
                            future.whenComplete((o1, t) -> {
                                if (t != null) {
                                    setException(t);
                                }
                                returnBuffer(task.getBuffer());
                            });
                            // Blocking here serializes flushes; the next task is not polled until
                            // this one finishes.
                            future.get();
                        } catch (InterruptedException ite) {
                            // close interrupted the wait: the loop ends.
                            Thread.currentThread().interrupt();
                        } catch (Exception e) {
                            // Failures surfacing from get are recorded too. Since setException
                            // keeps only the first, whichever record lands first wins.
                            setException(e);
                        }
                    }
                } catch (InterruptedException ite) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        flushThread.setName("Session-Flush-Thread");
        flushThread.setDaemon(true);
        flushThread.start();
        super.init();
    }


    @Override
    public void executorTask(Task task) throws IOException {
        try {
            validCallException();
            flushQueue.put(task);
        } catch (InterruptedException ite) {
            throw new IOException(ite);
        }
    }

    @Override
    public void close(boolean wait) throws IOException {
        Util.tryWithFinally(() -> {
            try {
                if (wait) {
                    synchronized (this) {
                        // Waits until the worker has taken every queued task, rechecking every 200
                        // ms and aborting on a recorded failure.
                        while (flushQueue.size() != 0) {
                            validCallException();
                            this.wait(200);
                        }
                    }
                }
            } catch (InterruptedException ite) {
                throw new IOException(ite);
            }
            validCallException();
            super.close(wait);
        }, () ->{
            if (flushThread != null) {
                // Only interrupts; close does not wait for the thread to exit.
                flushThread.interrupt();
            }
        });
    }
}
