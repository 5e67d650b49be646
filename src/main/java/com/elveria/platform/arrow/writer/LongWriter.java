/*
 * Fills one BigIntVector column for ArrowFieldWriter.write, which picks a setter per row.
 */
package com.elveria.platform.arrow.writer;

import com.elveria.platform.catalyst.data.DataGetters;

import cz.shade.org.apache.arrow.vector.BigIntVector;

/**
 * Writes INT64 values into a BigIntVector.
 */
public class LongWriter extends ArrowFieldWriter {
    private final BigIntVector vector;

    public LongWriter(BigIntVector vector) {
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
        vector.setSafe(count, 0L);
    }

    @Override
    void setValue(DataGetters row, int ordinal) {
        vector.setSafe(count, row.getLong(ordinal));
    }
}
