/*
 * Converts an InternalMap into the BinaryMap form by writing its keys and values into two separate
 * binary arrays and pairing them at the end. Maps that are already binary pass through unchanged.
 * Each side has its own lazily created BinaryArray, a writer kept across calls while the entry
 * count stays the same, and an element getter built from its type in the constructor. The key and
 * value writers advance in step, so the entry at index i of the source lands at index i of both
 * arrays.
 */
package com.elveria.platform.catalyst.writer;

import com.elveria.platform.catalyst.data.BinaryArray;
import com.elveria.platform.catalyst.data.BinaryMap;
import com.elveria.platform.catalyst.data.InternalArray;
import com.elveria.platform.catalyst.data.InternalMap;
import com.elveria.platform.catalyst.memory.MemoryHolder;

import cz.calvadex.DataType;

public class InternalMapWriter
{
    private final DataType keyType;
    private final DataType valueType;

    /**
     * Both arrays are created on the first conversion and reused afterwards, so every converted
     * map is backed by the same two arrays. A caller that needs an earlier result must copy it
     * first.
     */
    private transient BinaryArray reuseKeyArray;
    private transient BinaryArray reuseValueArray;

    private transient BinaryArrayWriter reuseKeyWriter;
    private transient BinaryArrayWriter reuseValueWriter;
    private transient InternalArray.ElementGetter keyEleGetter;
    private transient InternalArray.ElementGetter valueEleGetter;
    private transient MemoryHolder memoryHolder;

    public InternalMapWriter(DataType keyType, DataType valueType, MemoryHolder memoryHolder)
    {
        this.keyType = keyType;
        this.valueType = valueType;
        this.keyEleGetter = InternalArray.createElementGetter(keyType);
        this.valueEleGetter = InternalArray.createElementGetter(valueType);
        this.memoryHolder = memoryHolder;
    }

    public BinaryMap toBinaryMap(InternalMap from)
    {
        return toBinaryMap(from, true);
    }

    public BinaryMap toBinaryMap(InternalMap from, boolean reuse)
    {
        if (from instanceof BinaryMap) {
            return (BinaryMap) from;
        }

        int numElements = from.size();

        if (reuseKeyArray == null) {
            reuseKeyArray = new BinaryArray();
        }

        if (reuseValueArray == null) {
            reuseValueArray = new BinaryArray();
        }

        // Sizing follows the entry count. Converting two maps of 4 entries resets the writer,
        // while 4 entries then 6 rebuilds it over the same key array. The value writer below
        // follows the same rule.
        if (reuseKeyWriter == null || reuseKeyWriter.getNumElements() != numElements) {
            reuseKeyWriter = new BinaryArrayWriter(
                    reuseKeyArray, numElements, BinaryArray.calculateFixLengthPartSize(keyType), memoryHolder);
        }
        else {
            reuseKeyWriter.reset();
        }

        if (reuseValueWriter == null || reuseValueWriter.getNumElements() != numElements) {
            reuseValueWriter = new BinaryArrayWriter(
                    reuseValueArray, numElements, BinaryArray.calculateFixLengthPartSize(valueType), memoryHolder);
        }
        else {
            reuseValueWriter.reset();
        }

        InternalArray keyArray = from.keyArray();
        InternalArray valueArray = from.valueArray();

        for (int i = 0; i < from.size(); i++) {
            Object key = keyEleGetter.getElementOrNull(keyArray, i);
            Object value = valueEleGetter.getElementOrNull(valueArray, i);

            // Null keys and values are marked explicitly with setNullAt instead of being passed to
            // BinaryWriter.write.
            if (key == null) {
                reuseKeyWriter.setNullAt(i);
            }
            else {
                BinaryWriter.write(reuseKeyWriter, i, key, keyType);
            }

            if (value == null) {
                reuseValueWriter.setNullAt(i);
            }
            else {
                BinaryWriter.write(reuseValueWriter, i, value, valueType);
            }
        }

        reuseKeyWriter.complete();
        reuseValueWriter.complete();
        // Runs only after both writers are completed, pairing the filled key and value arrays into
        // one map.
        return BinaryMap.valueOf(reuseKeyArray, reuseValueArray);
    }
}
