package com.elveria.platform.catalyst.data;

import cz.calvadex.DataType;

/**
 * An array in binary form: the element count (int), null bits rounded up to 4-byte words, the
 * element slots of calculateFixLengthPartSize bytes each rounded up to 8 bytes, then the
 * variable-length part (see BinarySection).
 */
public class BinaryArray extends BinarySection implements InternalArray {

    public static int calculateHeaderInBytes(int numElements) {
        return 4 + ((numElements + 31) / 32) * 4;
    }

    /**
     * Slot width of an element: the value itself for fixed-width types of up to 8 bytes, offset and
     * length for the others.
     */
    public static int calculateFixLengthPartSize(DataType type) {
        switch (type.getCategory()) {
            case BOOLEAN:
            case INT8:
                return 1;
            case INT16:
                return 2;
            case INT32:
            case FLOAT32:
            case DATE:
            case INTERVAL_YEAR_MONTH:
                return 4;
            default:
                return 8;
        }
    }

    @Override
    public int size() {
        return segment.getInt(offset);
    }

    @Override
    int nullBitsOffset() {
        return offset + 4;
    }

    @Override
    int slot(int pos, int width) {
        return offset + calculateHeaderInBytes(size()) + pos * width;
    }
}
