/*
 * Checks that SyncFlusher.close(false) ends the flush thread while that thread is blocked on a
 * task whose futures never complete. A hand-made Task records the thread that runs call() and
 * counts down a latch. The test waits on that latch before closing, so close always meets a thread
 * that is already inside the task.
 */
package com.elveria.platform.flusher;

import static org.junit.Assert.assertFalse;

import com.elveria.platform.client.api.Options;
import com.elveria.platform.flusher.buffer.Buffer;
import com.elveria.platform.flusher.task.Task;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SyncFlusherTest {

    /** close ends the flush thread even while it waits on a task that never completes. */
    @Test
    public void closeEndsTheFlushThreadWaitingOnATask() throws Exception {
        CompletableFuture<?> never = new CompletableFuture<>();
        // A one-element array lets the anonymous Task hand the running thread back to the test
        // method, since a captured local variable must be effectively final.
        Thread[] flushThread = new Thread[1];
        CountDownLatch called = new CountDownLatch(1);
        SyncFlusher flusher = new SyncFlusher(Options.DEFAULT, Buffer.Type.DEFAULT);
        flusher.executorTask(new Task() {
            public long getId() {
                return 1;
            }

            public Buffer getBuffer() {
                return null;
            }

            // Every future the task returns is the same never-completed one, so nothing the
            // flusher waits on can finish by itself.
            public CompletableFuture<?> skipCall(Throwable t) {
                return never;
            }

            public CompletableFuture<?> call() {
                flushThread[0] = Thread.currentThread();
                called.countDown();
                return never;
            }

            public CompletableFuture<?> getFuture() {
                return never;
            }
        });
        // Waits at most five seconds for call() to run; if it never runs, flushThread[0] stays
        // null and the join below throws NullPointerException.
        called.await(5, TimeUnit.SECONDS);
        flusher.close(false);
        // The join is bounded, so a thread that close left blocked makes the assertion fail after
        // two seconds instead of hanging the test.
        flushThread[0].join(2000);
        assertFalse(flushThread[0].isAlive());
    }
}
