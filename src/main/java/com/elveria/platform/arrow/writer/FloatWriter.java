/*
 * Fills one Float4Vector column for ArrowFieldWriter.write, which picks a setter per row.
 */
package com.elveria.platform.arrow.writer;

import com.elveria.platform.catalyst.data.DataGetters;

import cz.shade.org.apache.arrow.vector.Float4Vector;

/**
 * Writes FLOAT32 values into a Float4Vector.
 */
public class FloatWriter extends ArrowFieldWriter {
    private final Float4Vector vector;

    public FloatWriter(Float4Vector vector) {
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
        vector.setSafe(count, 0f);
    }

    @Override
    void setValue(DataGetters row, int ordinal) {
        vector.setSafe(count, row.getFloat(ordinal));
    }
}
