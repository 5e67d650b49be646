/*
 * Shares buffer pooling, failure tracking and draining between the flusher implementations. The
 * constructor sizes a bounded pool of mutationBufferMaxNum buffers and an id-ordered flush queue,
 * then calls the overridable init. Subclass init starts its worker and then calls super.init to
 * create the buffers. Writers take buffers with acquireBuffer and workers give them back through
 * returnBuffer, which notifies threads waiting on this object. The first recorded IOException
 * makes every later wait or hand-off throw.
 */
package com.elveria.platform.flusher;

import com.elveria.platform.client.api.Options;
import com.elveria.platform.flusher.buffer.Buffer;
import com.elveria.platform.flusher.buffer.DefaultBuffer;
import com.elveria.platform.flusher.buffer.MultiBuffer;
import com.elveria.platform.flusher.task.Task;

import java.io.IOException;
import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseFlusher implements Flusher {
    protected final Logger LOG = LoggerFactory.getLogger(this.getClass());

    protected final Options options;
    /**
     * The number of buffers created, and the size the pool must return to before the flusher
     * counts as idle.
     */
    protected final int mutationBufferMaxNum;
    protected final int mutationBufferMaxLinesNum;
    protected final int mutationBufferMaxBytesNum;
    protected final Buffer.Type bufferType;
    /**
     * Tasks come out in ascending getId order, not arrival order. The initial capacity of twice
     * the buffer count does not bound the queue.
     */
    protected BlockingQueue<Task> flushQueue;
    protected BlockingQueue<Buffer> bufferQueue;

    /**
     * Holds the first failure only; nothing in this class ever clears it.
     */
    private final AtomicReference<IOException> exception;

    public BaseFlusher(Options options, Buffer.Type bufferType) {
        this.options = options;
        this.bufferType = bufferType;
        this.mutationBufferMaxNum = options.getMutationBufferMaxNum();
        this.mutationBufferMaxLinesNum = options.getMutationBufferLinesNum();
        this.mutationBufferMaxBytesNum = options.getMutationBufferSpace();
        this.exception = new AtomicReference<>();
        this.bufferQueue = new LinkedBlockingQueue<>(mutationBufferMaxNum);
        this.flushQueue = new PriorityBlockingQueue<>(
                mutationBufferMaxNum * 2,
                Comparator.comparingLong(Task::getId)
        );
        // Dispatches to the subclass override, which therefore runs before any subclass
        // constructor body.
        init();
    }

    @Override
    public void init() {
        boolean bufferMemoryStrictMode = options.getConfigure()
                .getBoolean("mutation.buffer.memory.strict.mode", false);
        // One buffer per slot: DEFAULT builds DefaultBuffer and any other type builds MultiBuffer.
        // All share the configured strict-mode flag, which defaults to false.
        for (int i = 0; i < mutationBufferMaxNum; i++) {
            Buffer buffer = null;
            if (bufferType == Buffer.Type.DEFAULT) {
                buffer = new DefaultBuffer(mutationBufferMaxLinesNum, mutationBufferMaxBytesNum, bufferMemoryStrictMode);
            } else {
                buffer = new MultiBuffer(mutationBufferMaxLinesNum, mutationBufferMaxBytesNum, bufferMemoryStrictMode);
            }
            bufferQueue.add(buffer);
        }
        LOG.info("Session Flush Start Success");
    }

    protected void validCallException() throws IOException {
        if (exception.get() != null) {
            // Rethrows the same stored instance each time.
            throw exception.get();
        }
    }

    @Override
    public AtomicReference<IOException> getException() {
        return exception;
    }

    /**
     * Wraps non-IO throwables so callers always see an IOException. compareAndSet keeps the first
     * failure, so later ones are dropped.
     */
    protected void setException(Throwable t) {
        IOException ioe;
        if (t instanceof IOException) {
            ioe = (IOException) t;
        } else {
            ioe = new IOException(t);
        }
        exception.compareAndSet(null, ioe);
    }

    @Override
    public Buffer acquireBuffer() throws IOException {
        try {
            Buffer buffer = null;
            // Blocks until a buffer is returned. An interrupt becomes an IOException.
            while (buffer == null) {
                validCallException();
                // poll with a timeout so a recorded flush exception is rechecked while waiting
                buffer = bufferQueue.poll(200, TimeUnit.MILLISECONDS);
            }
            return buffer;
        } catch (InterruptedException ite) {
            throw new IOException(ite);
        }
    }

    @Override
    public void returnBuffer(Buffer buffer) {
        if (buffer == null) {
            return;
        }
        synchronized (this) { // synchronized for notifyAll
            // The buffer is reset before it re-enters the pool, so the next acquireBuffer always
            // receives an empty buffer.
            buffer.reset();
            bufferQueue.add(buffer);
            this.notifyAll();
        }
    }

    @Override
    public void waitOnNoBufferInFlight() throws IOException {
        try {
            synchronized (this) { // synchronized for notifyAll
                // Idle means no queued tasks and every buffer back. With 4 buffers, it returns
                // only when bufferQueue holds 4 and flushQueue holds none.
                while (flushQueue.size() != 0 || bufferQueue.size() != mutationBufferMaxNum) {
                    validCallException();
                    this.wait(200);
                }
            }
        } catch (InterruptedException ite) {
            throw new IOException(ite);
        }
    }

    @Override
    public void close(boolean wait) throws IOException {
        try {
            if (wait) {
                synchronized (this) { // synchronized for notifyAll
                    // Waits only for the buffers to come back, not for the flush queue; subclasses
                    // drain that first.
                    while (bufferQueue.size() != mutationBufferMaxNum) {
                        validCallException();
                        this.wait(200);
                    }
                }
            }
        } catch (InterruptedException ite) {
            throw new IOException(ite);
        }
        LOG.info("Session Flush Close Success");
    }
}
