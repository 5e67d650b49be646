/*
 * Wraps a little-endian heap ByteBuffer. Typed getters and putters use absolute offsets, so they
 * never move the buffer's position. The byte-array methods work directly on the backing array with
 * System.arraycopy, which is valid because ByteBuffer.allocate creates an array-backed buffer
 * whose array offset is zero.
 */
package com.elveria.platform.catalyst.memory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * A fixed-size block of heap memory that binary rows, arrays and maps are written into. Values are
 * read and written little-endian at absolute byte offsets.
 */
public final class MemorySegment {
    private final ByteBuffer buffer;

    public MemorySegment(int size) {
        // The contents start zeroed and the size never changes; to grow, a caller allocates a
        // larger segment and copies into it, as AbstractBinaryWriter.reserve does.
        this.buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    public int size() {
        // The capacity equals the size passed to the constructor, because the buffer is never
        // sliced or replaced.
        return buffer.capacity();
    }

    public byte get(int offset) {
        return buffer.get(offset);
    }

    public void put(int offset, byte value) {
        buffer.put(offset, value);
    }

    public short getShort(int offset) {
        return buffer.getShort(offset);
    }

    public void putShort(int offset, short value) {
        buffer.putShort(offset, value);
    }

    public int getInt(int offset) {
        return buffer.getInt(offset);
    }

    public void putInt(int offset, int value) {
        buffer.putInt(offset, value);
    }

    public long getLong(int offset) {
        return buffer.getLong(offset);
    }

    public void putLong(int offset, long value) {
        buffer.putLong(offset, value);
    }

    public float getFloat(int offset) {
        return buffer.getFloat(offset);
    }

    public void putFloat(int offset, float value) {
        buffer.putFloat(offset, value);
    }

    public double getDouble(int offset) {
        return buffer.getDouble(offset);
    }

    public void putDouble(int offset, double value) {
        buffer.putDouble(offset, value);
    }

    public byte[] getBytes(int offset, int length) {
        byte[] bytes = new byte[length];
        // An offset or length out of range throws an IndexOutOfBoundsException from arraycopy.
        System.arraycopy(buffer.array(), offset, bytes, 0, length);
        return bytes;
    }

    public void put(int offset, byte[] src, int srcOffset, int length) {
        System.arraycopy(src, srcOffset, buffer.array(), offset, length);
    }

    public void copyTo(int offset, MemorySegment target, int targetOffset, int length) {
        // Copies raw bytes between the backing arrays. AbstractBinaryWriter uses this to move
        // written data into a grown segment.
        System.arraycopy(buffer.array(), offset, target.buffer.array(), targetOffset, length);
    }

    public void zero(int offset, int length) {
        // Clears the range from offset up to offset + length, end exclusive.
        // AbstractBinaryWriter.reset uses it to clear the null bits and the slots.
        Arrays.fill(buffer.array(), offset, offset + length, (byte) 0);
    }
}
