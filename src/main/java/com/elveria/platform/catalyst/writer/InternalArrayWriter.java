/*
 * Converts an InternalArray into the BinaryArray form, returning arrays that are already binary
 * unchanged. Any other array has each element copied through a cached BinaryArrayWriter into a
 * single reused BinaryArray. The element getter is built once from the element type, and the
 * writer is kept across calls while the element count stays the same.
 */
package com.elveria.platform.catalyst.writer;

import com.elveria.platform.catalyst.data.BinaryArray;
import com.elveria.platform.catalyst.data.InternalArray;
import com.elveria.platform.catalyst.memory.MemoryHolder;

import cz.calvadex.DataType;

public class InternalArrayWriter {
    private final DataType eleType;
    private final InternalArray.ElementGetter elementGetter;

    /**
     * Created lazily and returned by every converting call, so a caller that needs an earlier
     * result must copy it before converting again.
     */
    private transient BinaryArray reuseArray;
    private transient BinaryArrayWriter reuseWriter;
    private transient MemoryHolder memoryHolder;

    public InternalArrayWriter(DataType eleType, MemoryHolder memoryHolder) {
        this.eleType = eleType;
        this.elementGetter = InternalArray.createElementGetter(eleType);
        this.memoryHolder = memoryHolder;
    }

    public BinaryArray toBinaryArray(InternalArray from) {
        return toBinaryArray(from, true);
    }

    public BinaryArray toBinaryArray(InternalArray from, boolean reuse) {
        if (from instanceof BinaryArray) {
            return (BinaryArray) from;
        } else {
            int numElements = from.size();
            if (reuseArray == null) {
                reuseArray = new BinaryArray();
            }

            // The writer is sized by element count. Converting 3 elements and then 3 again only
            // resets it, while 3 then 5 builds a new writer over the same reuseArray.
            if (reuseWriter == null || reuseWriter.getNumElements() != numElements) {
                reuseWriter = new BinaryArrayWriter(reuseArray, numElements, BinaryArray.calculateFixLengthPartSize(eleType), memoryHolder);
            } else {
                reuseWriter.reset();
            }

            for (int i = 0; i < numElements; ++i) {
                BinaryWriter.write(reuseWriter, i, elementGetter.getElementOrNull(from, i), eleType);
            }

            reuseWriter.complete();
            return reuseArray;
        }
    }
}
