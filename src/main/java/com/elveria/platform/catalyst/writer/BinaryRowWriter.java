package com.elveria.platform.catalyst.writer;

import com.elveria.platform.catalyst.data.BinaryRow;
import com.elveria.platform.catalyst.memory.MemoryHolder;

/**
 * Writes a BinaryRow; it points the row at its first segment as soon as it is built.
 */
public class BinaryRowWriter extends AbstractBinaryWriter {
    private final BinaryRow row;

    public BinaryRowWriter(BinaryRow row, MemoryHolder memoryHolder) {
        this(row, row.getFieldCount(), memoryHolder);
    }

    /**
     * Starts with room for the fixed part and 8 bytes of variable-length data per expected value.
     */
    public BinaryRowWriter(BinaryRow row, int expectedVarLengthValues, MemoryHolder memoryHolder) {
        super(memoryHolder, 0, BinaryRow.calculateFixPartSizeInBytes(row.getFieldCount()),
                BinaryRow.calculateFixPartSizeInBytes(row.getFieldCount()) + 8 * expectedVarLengthValues);
        this.row = row;
        reset();
    }

    @Override
    int slot(int pos) {
        return fixedSize - 8 * (row.getFieldCount() - pos);
    }

    @Override
    void pointTarget() {
        row.pointTo(segment, 0, cursor);
    }
}
