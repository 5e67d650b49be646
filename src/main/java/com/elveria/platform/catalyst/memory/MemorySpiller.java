package com.elveria.platform.catalyst.memory;

/**
 * The session side of a TrackMemoryHolder (the V2 session implements it): it says whether rows are
 * staged in tracked memory and sends what it buffers when the heap budget is used up.
 */
public interface MemorySpiller {
    boolean memorySupport();

    /**
     * Sends the rows buffered so far; their segments are freed once the sent buffer is reset.
     * Returns the bytes those rows held, or 0 when nothing was buffered.
     */
    long doSpill();
}
