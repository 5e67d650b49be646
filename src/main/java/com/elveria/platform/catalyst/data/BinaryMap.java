package com.elveria.platform.catalyst.data;

import com.elveria.platform.catalyst.memory.MemorySegment;

/**
 * A map in binary form: the key array's size in bytes (int), the key array, the value array.
 */
public class BinaryMap implements InternalMap {
    private final BinaryArray keys;
    private final BinaryArray values;

    BinaryMap(BinaryArray keys, BinaryArray values) {
        this.keys = keys;
        this.values = values;
    }

    /**
     * Pairs the two arrays without copying them: the map is only valid until they are rewritten,
     * so the caller must copy it (BinaryWriter.writeMap) before converting the next map.
     */
    public static BinaryMap valueOf(BinaryArray keys, BinaryArray values) {
        return new BinaryMap(keys, values);
    }

    void pointTo(MemorySegment segment, int offset, int sizeInBytes) {
        int keysSize = segment.getInt(offset);
        keys.pointTo(segment, offset + 4, keysSize);
        values.pointTo(segment, offset + 4 + keysSize, sizeInBytes - 4 - keysSize);
    }

    @Override
    public int size() {
        return keys.size();
    }

    @Override
    public BinaryArray keyArray() {
        return keys;
    }

    @Override
    public BinaryArray valueArray() {
        return values;
    }
}
