package com.elveria.platform.catalyst.data;

/**
 * A row in binary form: null bits rounded up to 8-byte words, then one 8-byte slot per field, then
 * the variable-length part (see BinarySection). It has no memory until a BinaryRowWriter points it
 * at a segment.
 */
public class BinaryRow extends BinarySection implements InternalRow {
    private final int arity;
    private final int nullBitsSizeInBytes;

    public BinaryRow(int arity) {
        this.arity = arity;
        this.nullBitsSizeInBytes = ((arity + 63) / 64) * 8;
    }

    public static int calculateFixPartSizeInBytes(int arity) {
        return ((arity + 63) / 64) * 8 + 8 * arity;
    }

    @Override
    int nullBitsOffset() {
        return offset;
    }

    @Override
    int slot(int pos, int width) {
        return offset + nullBitsSizeInBytes + 8 * pos;
    }

    @Override
    public int getFieldCount() {
        return arity;
    }

    @Override
    public void setField(int pos, Object value) {
        throw new UnsupportedOperationException("BinaryRow is written through a BinaryRowWriter");
    }

    @Override
    public void reset() {
        if (segment != null) {
            segment.zero(offset, calculateFixPartSizeInBytes(arity));
        }
    }
}
