package com.elveria.platform.arrow.writer;

import com.elveria.platform.catalyst.data.DataGetters;

import cz.shade.org.apache.arrow.vector.DurationVector;

/**
 * Writes day-time intervals into a DurationVector at the row position count; setSafe grows the
 * vector when count passes its capacity. Rows keep milliseconds and the vector holds
 * microseconds.
 */
public class IntervalDayWriter extends ArrowFieldWriter {
    private DurationVector durationVector;
    private static final long EMPTY_LONG = 0L;
    public IntervalDayWriter(DurationVector durationVector) {
        super(durationVector);
        this.durationVector = durationVector;
    }
    @Override
    void setNull() {
        durationVector.setNull(count);
    }
    @Override
    void setDefaultValue() {
        // The default is a zero duration with the validity bit set, unlike setNull.
        durationVector.setSafe(count, EMPTY_LONG);
    }
    @Override
    void setValue(DataGetters row, int ordinal) {
        durationVector.setSafe(count, row.getIntervalDayTime(ordinal) * 1000L);
    }
}
