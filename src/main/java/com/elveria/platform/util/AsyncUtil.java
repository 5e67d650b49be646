package com.elveria.platform.util;

import java.util.concurrent.ForkJoinPool;

public class AsyncUtil {
    /**
     * Shared pool for parallel work that must not run in the common pool. It is never shut down.
     */
    private static final ForkJoinPool FORK_JOIN_POOL =
            new ForkJoinPool(Math.max(8, Runtime.getRuntime().availableProcessors()));

    public static ForkJoinPool getForkJoinPool() {
        return FORK_JOIN_POOL;
    }
}
