/*
 * Copies string-like values as raw UTF-8 bytes into an Arrow VarCharVector at position count,
 * taking the bytes from the row without decoding them.
 */
package com.elveria.platform.arrow.writer;

import com.elveria.platform.catalyst.data.DataGetters;

import cz.shade.org.apache.arrow.vector.VarCharVector;

/**
 * Writes CHAR, VARCHAR, STRING and JSON values as UTF-8 into a VarCharVector.
 */
public class StringWriter extends ArrowFieldWriter {
    private final VarCharVector vector;

    public StringWriter(VarCharVector vector) {
        super(vector);
        this.vector = vector;
    }

    @Override
    void setNull() {
        vector.setNull(count);
    }

    @Override
    void setDefaultValue() {
        // The default is a present, zero-length value, not a null: its validity bit is set.
        vector.setSafe(count, new byte[0]);
    }

    @Override
    void setValue(DataGetters row, int ordinal) {
        vector.setSafe(count, row.getStringBytes(ordinal));
    }
}
