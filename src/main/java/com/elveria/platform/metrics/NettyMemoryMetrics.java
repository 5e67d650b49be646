package com.elveria.platform.metrics;

import cz.shade.io.grpc.netty.shaded.io.netty.buffer.PooledByteBufAllocator;
import cz.shade.io.grpc.netty.shaded.io.netty.buffer.PooledByteBufAllocatorMetric;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Memory held by the pooled allocator of the gRPC transport, which buffers the requests sent to
 * workers.
 */
public final class NettyMemoryMetrics {
    private static final Logger LOG = LoggerFactory.getLogger(NettyMemoryMetrics.class);
    private static final NettyMemoryMetrics INSTANCE = new NettyMemoryMetrics();

    private final PooledByteBufAllocatorMetric metric = PooledByteBufAllocator.DEFAULT.metric();

    private NettyMemoryMetrics() {
    }

    /**
     * @param showLog log the current usage
     */
    public static NettyMemoryMetrics getInstance(boolean showLog) {
        if (showLog) {
            LOG.info("netty memory used direct {} bytes heap {} bytes",
                    INSTANCE.usedDirectMemory(), INSTANCE.usedHeapMemory());
        }
        return INSTANCE;
    }

    public long usedDirectMemory() {
        return metric.usedDirectMemory();
    }

    public long usedHeapMemory() {
        return metric.usedHeapMemory();
    }
}
