package com.elveria.platform.connection;

import com.elveria.platform.client.api.Options;

import java.io.IOException;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Reconnect state of a stream's worker connections: answers with one of the reconnect status
 * codes put it "in reconnect", the registered task runs once, and writers wait until it is done.
 */
public interface ReconnectSupport {

    void init(Options options);

    boolean supportReconnect();

    void registerReconnectTask(ReconnectTask task);

    /**
     * @return whether a reconnect is pending or running after this status.
     */
    boolean reportLastRpcStatus(int statusCode);

    void resetReconnectStatus(boolean status);

    Set<Integer> getReconnectStatus();

    void addReconnectFinishTask(Supplier<Void> supplier, Predicate<Boolean> triggerCondition);

    void waitOnNoInReconnect() throws IOException;
}
