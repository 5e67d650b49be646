package com.elveria.platform.arrow.writer;

import com.elveria.platform.catalyst.data.DataGetters;

import cz.shade.org.apache.arrow.vector.ValueVector;

/**
 * Writes one column of rows into an Arrow vector, one row per write at position count.
 */
public abstract class ArrowFieldWriter {
    private final ValueVector vector;
    int count;

    protected ArrowFieldWriter(ValueVector vector) {
        this.vector = vector;
    }

    abstract void setNull();

    /**
     * The value of a column the row did not set: the type's zero (0, false, empty string, bytes,
     * list or map; a struct of defaults) marked valid, unlike setNull.
     */
    abstract void setDefaultValue();

    abstract void setValue(DataGetters row, int ordinal);

    public void write(DataGetters row, int ordinal, boolean isSet) {
        if (!isSet) {
            setDefaultValue();
        } else if (row.isNullAt(ordinal)) {
            setNull();
        } else {
            setValue(row, ordinal);
        }
        count++;
    }

    public void finish() {
        vector.setValueCount(count);
    }

    public void reset() {
        vector.reset();
        count = 0;
    }
}
