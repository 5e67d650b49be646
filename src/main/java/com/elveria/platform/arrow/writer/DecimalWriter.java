/*
 * Fills one DecimalVector column for ArrowFieldWriter.write, which picks a setter per row.
 */
package com.elveria.platform.arrow.writer;

import com.elveria.platform.catalyst.data.DataGetters;

import cz.shade.org.apache.arrow.vector.DecimalVector;

/**
 * Writes DECIMAL values at the vector's precision and scale into a DecimalVector.
 */
public class DecimalWriter extends ArrowFieldWriter {
    private final DecimalVector vector;

    public DecimalWriter(DecimalVector vector) {
        super(vector);
        this.vector = vector;
    }

    @Override
    void setNull() {
        vector.setNull(count);
    }

    @Override
    void setDefaultValue() {
        // Stores an unscaled value of 0, which reads back as zero at any scale.
        vector.setSafe(count, 0L);
    }

    @Override
    void setValue(DataGetters row, int ordinal) {
        // The value is fetched at the vector's own precision and scale, so the stored unscaled
        // value matches: at scale 2, 1.5 is stored as 150.
        vector.setSafe(count, row.getDecimal(ordinal, vector.getPrecision(), vector.getScale()));
    }
}
