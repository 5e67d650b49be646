/*
 * Fills one VARBINARY column for ArrowFieldWriter.write, which picks among the three setters per
 * row.
 */
package com.elveria.platform.arrow.writer;

import com.elveria.platform.catalyst.data.DataGetters;

import cz.shade.org.apache.arrow.vector.VarBinaryVector;

/**
 * Writes BINARY values into a VarBinaryVector.
 */
public class BinaryWriter extends ArrowFieldWriter {
    private final VarBinaryVector vector;

    public BinaryWriter(VarBinaryVector vector) {
        super(vector);
        this.vector = vector;
    }

    @Override
    void setNull() {
        vector.setNull(count);
    }

    @Override
    void setDefaultValue() {
        // setSafe grows the data buffer as needed, and a zero-length array gives a valid empty
        // value.
        vector.setSafe(count, new byte[0]);
    }

    @Override
    void setValue(DataGetters row, int ordinal) {
        vector.setSafe(count, row.getBinary(ordinal));
    }
}
