/*
 * Keeps write operations in one list with byte and line counting delegated to a SizeManager. That
 * manager is built from the first added operation and then reused across resets. It also records
 * positions of pooled operations and sums their memory size. reset cleans each operation, fires
 * the registered callback, resets the counters and empties the lists.
 */
package com.elveria.platform.flusher.buffer;

import com.elveria.platform.client.api.multi.TableIdentifier;
import com.elveria.platform.flusher.buffer.sizemanager.SizeManager;
import com.elveria.platform.operator.WriteOperation;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DefaultBuffer implements Buffer {
    private final int lineCapacity;
    private final int byteCapacity;
    /**
     * Sized one above the line capacity, since isFull reports full one line before reaching it.
     */
    private final List<WriteOperation> operations;
    private final boolean strictMode;

    /**
     * Stays null until the first add, so an unused buffer reports empty and never full.
     */
    private volatile SizeManager sizeManager;
    private int memorySize;
    private List<Integer> pooledIndex;
    private Callback callback;

    public DefaultBuffer(int lineCapacity, int byteCapacity, boolean strictMode) {
        this.lineCapacity = lineCapacity;
        this.byteCapacity = byteCapacity;
        this.strictMode = strictMode;
        this.operations = new ArrayList<>(lineCapacity + 1);
        this.pooledIndex = new LinkedList<>();
    }

    @Override
    public void addOperation(WriteOperation operation) {
        if (sizeManager == null) {
            sizeManager = SizeManager.Builder.build(operation, Buffer.Type.DEFAULT, strictMode);
        }
        // if this is a pooled operation
        if (operation.getPoolStatus()) {
            // Stores the line count before this operation is counted. If two lines are already
            // counted, it stores 2.
            pooledIndex.add(sizeManager.getCurrentLines());
        }
        operations.add(operation);
        sizeManager.addOperation(operation);
        memorySize += operation.getMemorySize();
    }

    @Override
    public boolean isEmpty() {
        return sizeManager == null || sizeManager.getCurrentLines() == 0;
    }

    @Override
    public boolean isFull(int byteSize, boolean preCheck) {
        if (sizeManager == null) {
            return false;
        }
        if (preCheck) {
            // Bytes only: with capacity 1000 and 900 bytes held, a 100-byte operation gives 1000
            // >= 1000, so it is full.
            return sizeManager.getCurrentBytes() + byteSize >= byteCapacity;
        } else {
            // Also full on lines: with lineCapacity 1000 and 999 lines, 999 + 1 >= 1000.
            return sizeManager.getCurrentLines() + 1 >= lineCapacity
                    || sizeManager.getCurrentBytes() + byteSize >= byteCapacity;
        }
    }

    @Override
    public List<WriteOperation> getOperations() {
        return operations;
    }

    @Override
    public Map<TableIdentifier, List<WriteOperation>> getOperationMaps() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getCurrentLines() {
        return sizeManager == null ? 0 : sizeManager.getCurrentLines();
    }

    @Override
    public int getCurrentBytes() {
        return sizeManager == null ? 0 : sizeManager.getCurrentBytes();
    }

    @Override
    public int getMemoryUsage() {
        // Sum of operation memory sizes since the last reset.
        return memorySize;
    }

    @Override
    public boolean registerCallback(Callback callback) {
        // A null argument only asks whether a callback is registered. Only the first non-null
        // callback is kept; later ones are ignored but still return true.
        if (callback == null) {
            return this.callback != null;
        } else {
            if (this.callback == null) {
                this.callback = callback;
            }
            return true;
        }
    }

    @Override
    public List<Integer> getPooledOperationIndex() {
        return pooledIndex;
    }

    @Override
    public void reset() {
        // Operations are cleaned first. The callback then sees the buffer with its operations
        // still listed, before counters and lists are cleared. The callback itself survives reset.
        for (WriteOperation operation : operations) {
            operation.clean();
        }
        if (callback != null) {
            callback.call(this);
        }
        if (sizeManager != null) {
            sizeManager.reset();
        }
        operations.clear();
        pooledIndex.clear();
        memorySize = 0;
    }
}
