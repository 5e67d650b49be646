package com.elveria.platform.catalyst.memory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out the memory segments binary rows are written into, and takes them back. A holder that
 * supports memory makes ArrowRow stage its values in a BinaryRow; otherwise values stay as objects
 * in a GenericRow.
 */
public interface MemoryHolder {

    /**
     * Tracks nothing: rows stay GenericRows, and the segments of temporary binary buffers (nested
     * values being converted) are plain heap arrays.
     */
    MemoryHolder NOOP_MEMORY_HOLDER = new MemoryHolder() {
        @Override
        public boolean memorySupport() {
            return false;
        }

        @Override
        public MemorySegment allocate(int size) {
            return new MemorySegment(size);
        }

        @Override
        public void free(MemorySegment[] segments) {
        }
    };

    boolean memorySupport();

    MemorySegment allocate(int size);

    void free(MemorySegment[] segments);

    /**
     * Takes segments from HeapMemorySegmentPool.ON_HEAP. When the pool's budget is used up, the
     * session spills (sends its open buffer, whose rows free their segments when it is reset) and
     * the segment is then handed out even if rows in flight still hold the budget, so a write never
     * fails for lack of budget.
     */
    class TrackMemoryHolder implements MemoryHolder {
        private static final Logger LOG = LoggerFactory.getLogger(TrackMemoryHolder.class);
        private final MemorySpiller spiller;

        public TrackMemoryHolder(MemorySpiller spiller) {
            this.spiller = spiller;
        }

        @Override
        public boolean memorySupport() {
            return spiller.memorySupport();
        }

        @Override
        public MemorySegment allocate(int size) {
            MemorySegment segment = HeapMemorySegmentPool.ON_HEAP.allocate(size, false);
            if (segment == null) {
                long spilled = spiller.doSpill();
                LOG.debug("heap memory budget used up, spilled {} bytes", spilled);
                segment = HeapMemorySegmentPool.ON_HEAP.allocate(size, true);
            }
            return segment;
        }

        @Override
        public void free(MemorySegment[] segments) {
            for (MemorySegment segment : segments) {
                HeapMemorySegmentPool.ON_HEAP.free(segment);
            }
        }
    }
}
