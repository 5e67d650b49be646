/*
 * Runs queued flush tasks on a background pool while writers keep filling other buffers.
 * BaseFlusher's constructor calls init(), which builds the pool, submits the polling loop and then
 * lets the base class fill the buffer pool. Writers hand filled buffers over through executorTask.
 * The loop runs or skips each task, records the first failure and returns the task's buffer once
 * its future completes. close drains the queue, waits for buffers and then stops the pool.
 */
package com.elveria.platform.flusher;

import com.elveria.platform.client.api.Options;
import com.elveria.platform.common.Constant;
import com.elveria.platform.flusher.buffer.Buffer;
import com.elveria.platform.flusher.task.Task;
import com.elveria.platform.util.Util;

import cz.shade.com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class AsyncFlusher extends BaseFlusher {
    private ExecutorService flushThreadPool;
    private int nThreads;

    public AsyncFlusher(Options options, Buffer.Type bufferType) {
        super(options, bufferType);
    }

    @Override
    public void init() {
        // Thread count comes from configuration and defaults to 8. It is set here, not in the
        // constructor, because init runs from BaseFlusher's constructor before this class's
        // constructor body.
        nThreads = options.getConfigure().getInt(Constant.ASYNC_FLUSH_THREAD, 8);
        LOG.info("AsyncFlusher init with nThreads {}", nThreads);
        flushThreadPool = Executors.newFixedThreadPool(nThreads,
                new ThreadFactoryBuilder().setNameFormat("Session-Flush-Thread-%d").setDaemon(true).build());
        // One polling loop is submitted. The 200 ms poll timeout lets it see an interrupt even
        // when the queue stays empty.
        flushThreadPool.execute(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    CompletableFuture<?> future;
                    Task task = flushQueue.poll(200, TimeUnit.MILLISECONDS);
                    if (task != null) {
                        // Once any failure is recorded, every later task goes to skipCall with
                        // that exception instead of being executed.
                        if (getException().get() != null) {
                            future = task.skipCall(getException().get());
                        } else {
                            future = task.call();
                        }
                        // Failure or not, the buffer goes back to the pool. That wakes threads
                        // blocked in acquireBuffer, waitOnNoBufferInFlight or close.
                        future.whenComplete((o, t) -> {
                            if (t != null) {
                                setException(t);
                            }
                            returnBuffer(task.getBuffer());
                        });
                    }
                } catch (InterruptedException ite) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        super.init();
    }

    @Override
    public void executorTask(Task task) throws IOException {
        try {
            // New work is refused as soon as a failure is recorded. put on the
            // PriorityBlockingQueue does not block for space.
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
                        // Waits until every queued task has been taken by the loop. No notify
                        // fires when a task is polled, so the 200 ms bound is what rechecks the
                        // size.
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
        }, () -> {
            try {
                if (flushThreadPool != null) {
                    // The loop ends only on interrupt, so shutdown alone does not stop it. If the
                    // pool is not done within 5000 ms, shutdownNow interrupts it.
                    flushThreadPool.shutdown();
                    boolean success = flushThreadPool.awaitTermination(5000, TimeUnit.MILLISECONDS);
                    if (!success) {
                        flushThreadPool.shutdownNow();
                    }
                }
            } catch (Throwable t) {
                throw new IOException(t);
            }
        });
    }
}
