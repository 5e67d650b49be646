/*
 * Fills one TinyIntVector column for ArrowFieldWriter.write, which picks a setter per row.
 */
package com.elveria.platform.arrow.writer;

import com.elveria.platform.catalyst.data.DataGetters;

import cz.shade.org.apache.arrow.vector.TinyIntVector;

/**
 * Writes INT8 values into a TinyIntVector.
 */
public class ByteWriter extends ArrowFieldWriter {
    private final TinyIntVector vector;

    public ByteWriter(TinyIntVector vector) {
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
        vector.setSafe(count, row.getByte(ordinal));
    }
}
