/*
 * Fills one DateDayVector column for ArrowFieldWriter.write, which picks a setter per row.
 */
package com.elveria.platform.arrow.writer;

import com.elveria.platform.catalyst.data.DataGetters;

import cz.shade.org.apache.arrow.vector.DateDayVector;

/**
 * Writes DATE values as epoch days into a DateDayVector.
 */
public class DateWriter extends ArrowFieldWriter {
    private final DateDayVector vector;

    public DateWriter(DateDayVector vector) {
        super(vector);
        this.vector = vector;
    }

    @Override
    void setNull() {
        vector.setNull(count);
    }

    @Override
    void setDefaultValue() {
        // Day 0 is the epoch day itself, stored as a valid value.
        vector.setSafe(count, 0);
    }

    @Override
    void setValue(DataGetters row, int ordinal) {
        vector.setSafe(count, row.getDate(ordinal));
    }
}
