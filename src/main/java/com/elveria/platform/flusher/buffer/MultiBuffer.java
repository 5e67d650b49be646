/*
 * Groups write operations by schema and table name, keeping tables in first-seen order, for
 * flushing several tables together. Counting goes through a MULTI SizeManager that is created from
 * the first operation and told the table of each later one. The list, pooled-index and callback
 * features of Buffer are not supported here. Memory usage is not tracked.
 */
package com.elveria.platform.flusher.buffer;

import com.elveria.platform.client.api.multi.TableIdentifier;
import com.elveria.platform.flusher.buffer.sizemanager.SizeManager;
import com.elveria.platform.operator.WriteOperation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MultiBuffer implements Buffer {
    private final int lineCapacity;
    private final int byteCapacity;
    /**
     * Insertion-ordered, so tables come out in the order they were first written. Grouping relies
     * on TableIdentifier equality.
     */
    private final Map<TableIdentifier, List<WriteOperation>> map;
    private final boolean strictMode;

    private volatile SizeManager sizeManager;

    public MultiBuffer(int lineCapacity, int byteCapacity, boolean strictMode) {
        this.lineCapacity = lineCapacity;
        this.byteCapacity = byteCapacity;
        this.strictMode = strictMode;
        this.map = new LinkedHashMap<>();
    }

    @Override
    public void addOperation(WriteOperation operation) {
        TableIdentifier identifier = new TableIdentifier(operation.getTable().getSchemaName(), operation.getTable().getTableName());
        // Creates each table's list on its first operation.
        List<WriteOperation> list = map.computeIfAbsent(identifier, x -> new ArrayList<>());
        list.add(operation);
        // Created once from the first operation and kept through reset.
        if (sizeManager == null) {
            sizeManager = SizeManager.Builder.build(operation, Buffer.Type.MULTI, strictMode);
        }
        sizeManager.addOperation(identifier, operation);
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
            // Same threshold as the flat buffer. With byteCapacity 1000 and 950 bytes held, a
            // 50-byte operation makes it full.
            return sizeManager.getCurrentBytes() + byteSize >= byteCapacity;
        } else {
            return sizeManager.getCurrentLines() + 1 >= lineCapacity
                    || sizeManager.getCurrentBytes() + byteSize >= byteCapacity;
        }
    }

    @Override
    public List<WriteOperation> getOperations() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<TableIdentifier, List<WriteOperation>> getOperationMaps() {
        return map;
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
        // Memory usage is always reported as 0.
        return 0;
    }

    @Override
    public List<Integer> getPooledOperationIndex() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean registerCallback(Callback callback) {
        // Callbacks are never stored, so reset fires none.
        return false;
    }

    @Override
    public void reset() {
        // Cleans every grouped operation before clearing the map, so table entries do not carry
        // over to the next use.
        for (List<WriteOperation> operations : map.values()) {
            for (WriteOperation operation : operations) {
                operation.clean();
            }
        }
        if (sizeManager != null) {
            sizeManager.reset();
        }
        map.clear();
    }
}
