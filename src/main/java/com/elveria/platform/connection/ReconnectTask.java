package com.elveria.platform.connection;

/**
 * Work run once a reconnect is triggered, e.g. re-creating idle tablets and rebuilding channels.
 * ReconnectSupport keeps the first registered task and merges later ones into it.
 */
@FunctionalInterface
public interface ReconnectTask {

    void run() throws Exception;

    /**
     * Takes over the work of another task. A task that can be registered more than once must
     * override this; the default refuses.
     */
    default void mergeTask(ReconnectTask other) {
        throw new UnsupportedOperationException("reconnect task " + this + " cannot merge " + other);
    }
}
