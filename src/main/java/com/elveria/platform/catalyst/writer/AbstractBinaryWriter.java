package com.elveria.platform.catalyst.writer;

import com.elveria.platform.catalyst.data.BinaryArray;
import com.elveria.platform.catalyst.data.BinaryMap;
import com.elveria.platform.catalyst.data.BinaryRow;
import com.elveria.platform.catalyst.data.Timestamp;
import com.elveria.platform.catalyst.memory.MemoryHolder;
import com.elveria.platform.catalyst.memory.MemorySegment;

/**
 * Writes into one segment from the holder that holds the target from offset 0: null bits at
 * nullBitsOffset, slots from the subclass, variable-length data appended at cursor. When data does
 * not fit, the segment is replaced by one twice as large from the holder, the old one is freed to
 * it and the target is pointed at the new one.
 */
abstract class AbstractBinaryWriter implements BinaryWriter {
    private final MemoryHolder memoryHolder;
    private final int nullBitsOffset;
    final int fixedSize;
    MemorySegment segment;
    int cursor;

    AbstractBinaryWriter(MemoryHolder memoryHolder, int nullBitsOffset, int fixedSize, int initialSize) {
        this.memoryHolder = memoryHolder;
        this.nullBitsOffset = nullBitsOffset;
        this.fixedSize = fixedSize;
        this.segment = memoryHolder.allocate(initialSize);
    }

    /** Absolute offset of the slot of pos. */
    abstract int slot(int pos);

    /** Points the target at segment, cursor bytes long. */
    abstract void pointTarget();

    @Override
    public void reset() {
        segment.zero(0, fixedSize);
        cursor = fixedSize;
        pointTarget();
    }

    @Override
    public void complete() {
        pointTarget();
    }

    @Override
    public void setNullAt(int pos) {
        int index = nullBitsOffset + (pos >> 3);
        segment.put(index, (byte) (segment.get(index) | (1 << (pos & 7))));
    }

    private int setNotNull(int pos) {
        int index = nullBitsOffset + (pos >> 3);
        segment.put(index, (byte) (segment.get(index) & ~(1 << (pos & 7))));
        return slot(pos);
    }

    @Override
    public void writeBoolean(int pos, boolean value) {
        segment.put(setNotNull(pos), (byte) (value ? 1 : 0));
    }

    @Override
    public void writeByte(int pos, byte value) {
        segment.put(setNotNull(pos), value);
    }

    @Override
    public void writeShort(int pos, short value) {
        segment.putShort(setNotNull(pos), value);
    }

    @Override
    public void writeInt(int pos, int value) {
        segment.putInt(setNotNull(pos), value);
    }

    @Override
    public void writeLong(int pos, long value) {
        segment.putLong(setNotNull(pos), value);
    }

    @Override
    public void writeFloat(int pos, float value) {
        segment.putFloat(setNotNull(pos), value);
    }

    @Override
    public void writeDouble(int pos, double value) {
        segment.putDouble(setNotNull(pos), value);
    }

    @Override
    public void writeBinary(int pos, byte[] bytes) {
        int start = reserve(pos, bytes.length);
        segment.put(start, bytes, 0, bytes.length);
    }

    @Override
    public void writeTimestamp(int pos, Timestamp value) {
        int start = reserve(pos, 8);
        segment.putLong(start, value.getMillisecond());
        segment.putLong(slot(pos), ((long) start << 32) | value.getNanoOfMillisecond());
    }

    @Override
    public void writeArray(int pos, BinaryArray array) {
        int start = reserve(pos, array.getSizeInBytes());
        array.copyTo(segment, start);
    }

    @Override
    public void writeRow(int pos, BinaryRow row) {
        int start = reserve(pos, row.getSizeInBytes());
        row.copyTo(segment, start);
    }

    @Override
    public void writeMap(int pos, BinaryMap map) {
        BinaryArray keys = map.keyArray();
        BinaryArray values = map.valueArray();
        int start = reserve(pos, 4 + keys.getSizeInBytes() + values.getSizeInBytes());
        segment.putInt(start, keys.getSizeInBytes());
        keys.copyTo(segment, start + 4);
        values.copyTo(segment, start + 4 + keys.getSizeInBytes());
    }

    /**
     * Appends length bytes of variable-length data for pos, sets its slot to offset << 32 | length
     * and returns the offset. It may replace segment, so callers read segment after calling it.
     */
    private int reserve(int pos, int length) {
        if (cursor + length > segment.size()) {
            MemorySegment grown = memoryHolder.allocate(Math.max(segment.size() * 2, cursor + length));
            segment.copyTo(0, grown, 0, cursor);
            memoryHolder.free(new MemorySegment[] {segment});
            segment = grown;
        }
        int start = cursor;
        cursor += length;
        segment.putLong(setNotNull(pos), ((long) start << 32) | length);
        pointTarget();
        return start;
    }
}
