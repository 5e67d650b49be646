package cz.shade.org.apache.arrow.memory;

import cz.shade.org.apache.arrow.memory.unsafe.UnsafeAllocationManager;

/**
 * A root allocator that does not pool: every buffer is its own native allocation, returned to the
 * system when released.
 */
public class UnpooledRootAllocator extends RootAllocator {

    public UnpooledRootAllocator() {
        super(configBuilder().allocationManagerFactory(UnsafeAllocationManager.FACTORY).build());
    }
}
