/*
 * Writes a fixed-length array. The header is sized by BinaryArray.calculateHeaderInBytes, with the
 * element count at offset 0 and null bits from offset 4. numElements slots of elementSize bytes
 * follow, then appended variable-length data.
 */
package com.elveria.platform.catalyst.writer;

import com.elveria.platform.catalyst.data.BinaryArray;
import com.elveria.platform.catalyst.memory.MemoryHolder;

/**
 * Writes a BinaryArray of a fixed number of elements with slots of elementSize bytes.
 */
public class BinaryArrayWriter extends AbstractBinaryWriter {
    private final BinaryArray array;
    private final int numElements;
    private final int elementSize;

    public BinaryArrayWriter(BinaryArray array, int numElements, int elementSize, MemoryHolder memoryHolder) {
        // The first segment holds exactly the fixed part, so any variable-length data makes it
        // grow.
        super(memoryHolder, 4, fixedSize(numElements, elementSize), fixedSize(numElements, elementSize));
        this.array = array;
        this.numElements = numElements;
        this.elementSize = elementSize;
        reset();
    }

    private static int fixedSize(int numElements, int elementSize) {
        // The slot area is rounded up to a multiple of 8: 3 elements of 4 bytes is 12, padded to
        // 16.
        return BinaryArray.calculateHeaderInBytes(numElements) + (numElements * elementSize + 7) / 8 * 8;
    }

    public int getNumElements() {
        return numElements;
    }

    @Override
    public void reset() {
        super.reset();
        // super.reset zeroes the whole fixed part, so the element count must be written again
        // after it.
        segment.putInt(0, numElements);
    }

    @Override
    int slot(int pos) {
        return BinaryArray.calculateHeaderInBytes(numElements) + pos * elementSize;
    }

    @Override
    void pointTarget() {
        array.pointTo(segment, 0, cursor);
    }
}
