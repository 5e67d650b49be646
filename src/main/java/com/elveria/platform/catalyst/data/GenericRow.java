package com.elveria.platform.catalyst.data;

import java.util.Arrays;

/**
 * A row that keeps its values as objects (see GenericGetters for their forms).
 */
public class GenericRow extends GenericGetters implements InternalRow {

    public GenericRow(int arity) {
        super(new Object[arity]);
    }

    public GenericRow(Object[] values) {
        super(values);
    }

    @Override
    public int getFieldCount() {
        return values.length;
    }

    @Override
    public void setField(int pos, Object value) {
        values[pos] = value;
    }

    @Override
    public void reset() {
        Arrays.fill(values, null);
    }
}
