package com.elveria.platform.catalyst.memory;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The heap budget shared by every tracked row of the process. Segments are plain heap arrays that
 * the garbage collector reclaims; the pool counts the bytes handed out and not yet freed against a
 * budget of a fraction of the maximum heap.
 */
public enum HeapMemorySegmentPool {
    ON_HEAP;

    private final AtomicLong used = new AtomicLong();
    /** No budget (unlimited) until init. */
    private volatile long budget = Long.MAX_VALUE;
    private boolean initialized;

    /**
     * Sets the budget to factor times the maximum heap. Every stream calls this, so only the first
     * call counts.
     */
    public synchronized void init(double factor) {
        if (!initialized) {
            budget = (long) (Runtime.getRuntime().maxMemory() * factor);
            initialized = true;
        }
    }

    /**
     * Returns a segment of size bytes, or null when it would go over the budget and force is false.
     */
    MemorySegment allocate(int size, boolean force) {
        if (used.addAndGet(size) > budget && !force) {
            used.addAndGet(-size);
            return null;
        }
        return new MemorySegment(size);
    }

    void free(MemorySegment segment) {
        used.addAndGet(-segment.size());
    }
}
