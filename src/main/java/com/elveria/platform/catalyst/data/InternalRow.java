package com.elveria.platform.catalyst.data;

import cz.calvadex.DataType;

/**
 * A row of a fixed number of fields, read by position.
 */
public interface InternalRow extends DataGetters {

    int getFieldCount();

    /**
     * Only rows that keep objects (GenericRow) can be set this way; binary rows are written through
     * a BinaryRowWriter.
     */
    void setField(int pos, Object value);

    /**
     * Clears the values; the memory of a binary row is kept.
     */
    void reset();

    interface FieldGetter {
        Object getFieldOrNull(InternalRow row);
    }

    /**
     * Reads field pos in the internal form of type (see InternalArray.createElementGetter), or null.
     */
    static FieldGetter createFieldGetter(DataType type, int pos) {
        InternalArray.ElementGetter getter = InternalArray.createElementGetter(type);
        return row -> getter.getElementOrNull(row, pos);
    }
}
