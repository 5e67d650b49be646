/*
 * Writes struct values column by column: the struct vector records whether each row's struct is
 * null or defined, and each child writer fills its own child vector at the same row index. Null
 * and default structs push the matching null or default into every child, so child counts stay
 * aligned with the struct's count. finish and reset pass on to all children.
 */
package com.elveria.platform.arrow.writer;

import com.elveria.platform.catalyst.data.DataGetters;
import com.elveria.platform.catalyst.data.InternalRow;

import cz.shade.org.apache.arrow.vector.complex.StructVector;

import java.util.List;

/**
 * Writes STRUCT values into a StructVector, field i through children.get(i). Every row advances
 * every child, with nulls under a null struct and defaults under a default one.
 */
public class StructWriter extends ArrowFieldWriter {
    private final StructVector structVector;
    private final List<ArrowFieldWriter> children;

    public StructWriter(StructVector structVector, List<ArrowFieldWriter> children) {
        super(structVector);
        this.structVector = structVector;
        this.children = children;
    }

    @Override
    void setNull() {
        structVector.setNull(count);
        for (ArrowFieldWriter child : children) {
            child.setNull();
            // A child's setNull and setDefaultValue only write at the child's count, so it is
            // bumped here to move each child to the struct's next row.
            child.count++;
        }
    }

    @Override
    void setDefaultValue() {
        structVector.setIndexDefined(count);
        for (ArrowFieldWriter child : children) {
            child.setDefaultValue();
            child.count++;
        }
    }

    @Override
    void setValue(DataGetters row, int ordinal) {
        // The struct is read with as many fields as there are children, and child i writes field i
        // of it.
        InternalRow struct = row.getRow(ordinal, children.size());
        structVector.setIndexDefined(count);
        for (int i = 0; i < children.size(); i++) {
            children.get(i).write(struct, i, true);
        }
    }

    @Override
    public void finish() {
        children.forEach(ArrowFieldWriter::finish);
        super.finish();
    }

    @Override
    public void reset() {
        super.reset();
        children.forEach(ArrowFieldWriter::reset);
    }
}
