/*
 * Fills one BitVector column for ArrowFieldWriter.write, which picks a setter per row.
 */
package com.elveria.platform.arrow.writer;

import com.elveria.platform.catalyst.data.DataGetters;

import cz.shade.org.apache.arrow.vector.BitVector;

/**
 * Writes BOOLEAN values as 1 or 0 into a BitVector.
 */
public class BooleanWriter extends ArrowFieldWriter {
    private final BitVector vector;

    public BooleanWriter(BitVector vector) {
        super(vector);
        this.vector = vector;
    }

    @Override
    void setNull() {
        vector.setNull(count);
    }

    @Override
    void setDefaultValue() {
        // 0 reads back as false but still counts as set, unlike setNull.
        vector.setSafe(count, 0);
    }

    @Override
    void setValue(DataGetters row, int ordinal) {
        vector.setSafe(count, row.getBoolean(ordinal) ? 1 : 0);
    }
}
