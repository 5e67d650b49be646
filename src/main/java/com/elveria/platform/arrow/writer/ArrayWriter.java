/*
 * Writes list values: each row's elements are appended to the child vector through elementWriter,
 * whose own count runs across all rows. listVector's offsets mark where each row's elements begin
 * and end.
 */
package com.elveria.platform.arrow.writer;

import com.elveria.platform.catalyst.data.DataGetters;
import com.elveria.platform.catalyst.data.InternalArray;

import cz.shade.org.apache.arrow.vector.complex.ListVector;

/**
 * Writes ARRAY values into a ListVector, the elements through the element writer.
 */
public class ArrayWriter extends ArrowFieldWriter {
    private final ListVector listVector;
    private final ArrowFieldWriter elementWriter;

    public ArrayWriter(ListVector listVector, ArrowFieldWriter elementWriter) {
        super(listVector);
        this.listVector = listVector;
        this.elementWriter = elementWriter;
    }

    @Override
    void setNull() {
        // The row is marked invalid and adds no child elements.
        listVector.setNull(count);
    }

    @Override
    void setDefaultValue() {
        // An empty list that is valid, unlike setNull.
        listVector.startNewValue(count);
        listVector.endValue(count, 0);
    }

    @Override
    void setValue(DataGetters row, int ordinal) {
        InternalArray array = row.getArray(ordinal);
        listVector.startNewValue(count);
        for (int i = 0; i < array.size(); i++) {
            // Passing isSet as true makes null elements become nulls, not defaults. Child
            // positions continue from earlier rows: after a row [1, 2], the element 3 of the next
            // row lands at child position 2.
            elementWriter.write(array, i, true);
        }
        listVector.endValue(count, array.size());
    }

    @Override
    public void finish() {
        // The child's value count is set before the list's own.
        elementWriter.finish();
        super.finish();
    }

    @Override
    public void reset() {
        super.reset();
        // The child count returns to 0 along with the list's.
        elementWriter.reset();
    }
}
