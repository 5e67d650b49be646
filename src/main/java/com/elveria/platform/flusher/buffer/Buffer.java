/*
 * Holds write operations until a task flushes them, tracking lines, bytes and memory. DEFAULT
 * keeps one flat list, while MULTI groups operations by table.
 */
package com.elveria.platform.flusher.buffer;

import com.elveria.platform.client.api.multi.TableIdentifier;
import com.elveria.platform.operator.WriteOperation;

import java.util.List;
import java.util.Map;

public interface Buffer {

    void addOperation(WriteOperation writeOperation);

    boolean isEmpty();

    /**
     * Both implementations test only bytes when preCheck is set; otherwise they also test whether
     * one more line reaches capacity.
     */
    boolean isFull(int operationByteSize, boolean preCheck);

    List<WriteOperation> getOperations();

    Map<TableIdentifier, List<WriteOperation>> getOperationMaps();

    List<Integer> getPooledOperationIndex();

    int getCurrentLines();

    int getCurrentBytes();

    int getMemoryUsage();

    boolean registerCallback(Callback callback);

    void reset();

    enum Type {
        DEFAULT, MULTI
    }

    interface Callback {
        void call(Buffer buffer);
    }
}
