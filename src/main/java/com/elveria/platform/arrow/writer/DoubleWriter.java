/*
 * Fills one Float8Vector column for ArrowFieldWriter.write, which picks a setter per row.
 */
package com.elveria.platform.arrow.writer;

import com.elveria.platform.catalyst.data.DataGetters;

import cz.shade.org.apache.arrow.vector.Float8Vector;

/**
 * Writes FLOAT64 values into a Float8Vector.
 */
public class DoubleWriter extends ArrowFieldWriter {
    private final Float8Vector vector;

    public DoubleWriter(Float8Vector vector) {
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
        vector.setSafe(count, 0d);
    }

    @Override
    void setValue(DataGetters row, int ordinal) {
        vector.setSafe(count, row.getDouble(ordinal));
    }
}
