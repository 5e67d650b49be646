package com.elveria.platform.catalyst.data;

import com.elveria.platform.catalyst.memory.MemorySegment;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * Getters over values laid out in one memory segment, from offset on, for sizeInBytes bytes: one
 * null bit per position and one fixed-width slot per position. Fixed-width values sit in their
 * slot; every other value sits after the slots, its 8-byte slot holding (offset from the section
 * start) << 32 | length in bytes. Strings are UTF-8, decimals the unscaled two's-complement bytes
 * at the column's scale, nested arrays, maps and rows their binary form. A timestamp's slot holds
 * offset << 32 | nanoOfMillisecond and the 8 bytes at that offset its epoch milliseconds.
 */
public abstract class BinarySection implements DataGetters {
    MemorySegment segment;
    int offset;
    int sizeInBytes;

    public void pointTo(MemorySegment segment, int offset, int sizeInBytes) {
        this.segment = segment;
        this.offset = offset;
        this.sizeInBytes = sizeInBytes;
    }

    public MemorySegment[] getSegments() {
        return new MemorySegment[] {segment};
    }

    public int getSizeInBytes() {
        return sizeInBytes;
    }

    public void copyTo(MemorySegment target, int targetOffset) {
        segment.copyTo(offset, target, targetOffset, sizeInBytes);
    }

    /** Absolute offset of the null bits. */
    abstract int nullBitsOffset();

    /** Absolute offset of the slot of pos, for a value of the given width. */
    abstract int slot(int pos, int width);

    @Override
    public boolean isNullAt(int pos) {
        return (segment.get(nullBitsOffset() + (pos >> 3)) & (1 << (pos & 7))) != 0;
    }

    @Override
    public boolean getBoolean(int pos) {
        return segment.get(slot(pos, 1)) != 0;
    }

    @Override
    public byte getByte(int pos) {
        return segment.get(slot(pos, 1));
    }

    @Override
    public short getShort(int pos) {
        return segment.getShort(slot(pos, 2));
    }

    @Override
    public int getInt(int pos) {
        return segment.getInt(slot(pos, 4));
    }

    @Override
    public long getLong(int pos) {
        return segment.getLong(slot(pos, 8));
    }

    @Override
    public float getFloat(int pos) {
        return segment.getFloat(slot(pos, 4));
    }

    @Override
    public double getDouble(int pos) {
        return segment.getDouble(slot(pos, 8));
    }

    @Override
    public String getString(int pos) {
        return new String(getBinary(pos), StandardCharsets.UTF_8);
    }

    @Override
    public byte[] getStringBytes(int pos) {
        return getBinary(pos);
    }

    @Override
    public int getDate(int pos) {
        return getInt(pos);
    }

    @Override
    public BigDecimal getDecimal(int pos, int precision, int scale) {
        return new BigDecimal(new BigInteger(getBinary(pos)), scale);
    }

    @Override
    public Timestamp getTimestamp(int pos) {
        long offsetAndNanos = getLong(pos);
        return Timestamp.fromEpochMillis(segment.getLong(offset + (int) (offsetAndNanos >>> 32)), (int) offsetAndNanos);
    }

    @Override
    public long getIntervalDayTime(int pos) {
        return getLong(pos);
    }

    @Override
    public int getIntervalYearMonth(int pos) {
        return getInt(pos);
    }

    @Override
    public byte[] getBinary(int pos) {
        long offsetAndSize = getLong(pos);
        return segment.getBytes(offset + (int) (offsetAndSize >>> 32), (int) offsetAndSize);
    }

    @Override
    public BinaryArray getArray(int pos) {
        return pointNested(new BinaryArray(), pos);
    }

    @Override
    public BinaryMap getMap(int pos) {
        long offsetAndSize = getLong(pos);
        BinaryMap map = new BinaryMap(new BinaryArray(), new BinaryArray());
        map.pointTo(segment, offset + (int) (offsetAndSize >>> 32), (int) offsetAndSize);
        return map;
    }

    @Override
    public BinaryRow getRow(int pos, int numFields) {
        return pointNested(new BinaryRow(numFields), pos);
    }

    private <T extends BinarySection> T pointNested(T section, int pos) {
        long offsetAndSize = getLong(pos);
        section.pointTo(segment, offset + (int) (offsetAndSize >>> 32), (int) offsetAndSize);
        return section;
    }
}
