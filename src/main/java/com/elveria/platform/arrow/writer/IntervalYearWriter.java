/*
 * Writes year-month intervals from a row into an IntervalYearVector at the writer's current
 * position count, storing the row's int value unchanged; setSafe grows the vector when count
 * passes its capacity, and the default value written is 0.
 */
package com.elveria.platform.arrow.writer;

import com.elveria.platform.catalyst.data.DataGetters;

import cz.shade.org.apache.arrow.vector.IntervalYearVector;

public class IntervalYearWriter extends ArrowFieldWriter {
    private IntervalYearVector intervalYearVector;
    private static final int EMPTY_INT = 0;
    public IntervalYearWriter(IntervalYearVector intervalYearVector) {
        super(intervalYearVector);
        this.intervalYearVector = intervalYearVector;
    }
    @Override
    void setNull() {
        intervalYearVector.setNull(count);
    }
    @Override
    void setDefaultValue() {
        intervalYearVector.setSafe(count, EMPTY_INT);
    }
    @Override
    void setValue(DataGetters row, int ordinal) {
        intervalYearVector.setSafe(count, row.getIntervalYearMonth(ordinal));
    }
}
