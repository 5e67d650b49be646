/*
 * Copies INT16 values from rows into an Arrow SmallIntVector at the row position count kept by the
 * parent writer, with nulls and zero defaults.
 */
package com.elveria.platform.arrow.writer;

import com.elveria.platform.catalyst.data.DataGetters;

import cz.shade.org.apache.arrow.vector.SmallIntVector;

/**
 * Writes INT16 values into a SmallIntVector.
 */
public class ShortWriter extends ArrowFieldWriter {
    private final SmallIntVector vector;

    public ShortWriter(SmallIntVector vector) {
        super(vector);
        this.vector = vector;
    }

    @Override
    void setNull() {
        vector.setNull(count);
    }

    @Override
    void setDefaultValue() {
        // The default is 0; setSafe grows the vector's buffers when count is past their current
        // capacity.
        vector.setSafe(count, 0);
    }

    @Override
    void setValue(DataGetters row, int ordinal) {
        vector.setSafe(count, row.getShort(ordinal));
    }
}
