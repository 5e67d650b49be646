/*
 * Fills one IntVector column for ArrowFieldWriter.write, which picks a setter per row.
 */
package com.elveria.platform.arrow.writer;

import com.elveria.platform.catalyst.data.DataGetters;

import cz.shade.org.apache.arrow.vector.IntVector;

/**
 * Writes INT32 values into a IntVector.
 */
public class IntegerWriter extends ArrowFieldWriter {
    private final IntVector vector;

    public IntegerWriter(IntVector vector) {
        super(vector);
        this.vector = vector;
    }

    @Override
    void setNull() {
        vector.setNull(count);
    }

    @Override
    void setDefaultValue() {
        // setSafe grows the vector if count is past its capacity.
        vector.setSafe(count, 0);
    }

    @Override
    void setValue(DataGetters row, int ordinal) {
        vector.setSafe(count, row.getInt(ordinal));
    }
}
