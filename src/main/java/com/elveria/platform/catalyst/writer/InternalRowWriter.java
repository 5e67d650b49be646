/*
 * Converts an InternalRow into a BinaryRow, returning rows that are already binary as they are.
 * Any other row has each field copied through one reused BinaryRowWriter into one reused
 * BinaryRow. Fields are read by per-position getters built from the column types in the
 * constructor.
 */
package com.elveria.platform.catalyst.writer;

import com.elveria.platform.catalyst.data.BinaryRow;
import com.elveria.platform.catalyst.data.InternalRow;
import com.elveria.platform.catalyst.memory.MemoryHolder;

import cz.calvadex.DataType;

import java.util.stream.IntStream;

public class InternalRowWriter {
    private final DataType[] rowType;
    private final InternalRow.FieldGetter[] fieldGetter;

    private transient BinaryRow reuseRow;
    private transient BinaryRowWriter reuseWriter;
    private transient MemoryHolder memoryHolder;

    public InternalRowWriter(DataType[] rowType, MemoryHolder memoryHolder) {
        this.rowType = rowType;
        // Getter i reads field i and is paired with rowType[i] in the copy loop, so the getter
        // array matches rowType in length and order.
        this.fieldGetter = IntStream.range(0, rowType.length).mapToObj(i -> InternalRow.createFieldGetter(rowType[i], i)).toArray(InternalRow.FieldGetter[]::new);
        this.memoryHolder = memoryHolder;
    }

    public BinaryRow toBinaryRow(InternalRow from) {
        return toBinaryRow(from, true);
    }

    public BinaryRow toBinaryRow(InternalRow from, boolean reuse) {
        if (from instanceof BinaryRow) {
            return (BinaryRow) from;
        } else {
            int arity = from.getFieldCount();
            // The row and its writer are created together on the first conversion, sized from that
            // input's field count. Later calls return the same row.
            if (reuseRow == null) {
                reuseRow = new BinaryRow(arity);
                reuseWriter = new BinaryRowWriter(reuseRow, memoryHolder);
            }

            // Reset runs on every call, including the first, before any field is written.
            reuseWriter.reset();

            for (int i = 0; i < arity; ++i) {
                BinaryWriter.write(reuseWriter, i, fieldGetter[i].getFieldOrNull(from), rowType[i]);
            }

            reuseWriter.complete();
            return reuseRow;
        }
    }
}
