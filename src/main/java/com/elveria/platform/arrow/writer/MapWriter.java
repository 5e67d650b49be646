/*
 * Writes map values as lists of key and value entries. keyWriter and valueWriter fill the entries
 * struct's children, and their counts advance together across all rows. mapVector's offsets mark
 * where each row's entries begin and end.
 */
package com.elveria.platform.arrow.writer;

import com.elveria.platform.catalyst.data.DataGetters;
import com.elveria.platform.catalyst.data.InternalMap;

import cz.shade.org.apache.arrow.vector.complex.MapVector;
import cz.shade.org.apache.arrow.vector.complex.StructVector;

/**
 * Writes MAP values into a MapVector: one entries struct per pair, keys and values through their
 * writers.
 */
public class MapWriter extends ArrowFieldWriter {
    private final MapVector mapVector;
    private final StructVector entries;
    private final ArrowFieldWriter keyWriter;
    private final ArrowFieldWriter valueWriter;

    public MapWriter(MapVector mapVector, StructVector entries, ArrowFieldWriter keyWriter, ArrowFieldWriter valueWriter) {
        super(mapVector);
        this.mapVector = mapVector;
        this.entries = entries;
        this.keyWriter = keyWriter;
        this.valueWriter = valueWriter;
    }

    @Override
    void setNull() {
        // The row is marked invalid and adds no entries.
        mapVector.setNull(count);
    }

    @Override
    void setDefaultValue() {
        // An empty map that is valid, unlike setNull.
        mapVector.startNewValue(count);
        mapVector.endValue(count, 0);
    }

    @Override
    void setValue(DataGetters row, int ordinal) {
        InternalMap map = row.getMap(ordinal);
        mapVector.startNewValue(count);
        for (int i = 0; i < map.size(); i++) {
            // keyWriter.count is the next free entry slot, so the struct entry there is marked
            // valid before its key and value are written. For example, after a first row with two
            // pairs, the next row's first pair goes to slot 2.
            entries.setIndexDefined(keyWriter.count);
            keyWriter.write(map.keyArray(), i, true);
            valueWriter.write(map.valueArray(), i, true);
        }
        // The row spans exactly map.size() entries from its start offset.
        mapVector.endValue(count, map.size());
    }

    @Override
    public void finish() {
        // Child counts are set before the map's own.
        keyWriter.finish();
        valueWriter.finish();
        super.finish();
    }

    @Override
    public void reset() {
        super.reset();
        // Both children return to slot 0 along with the map.
        keyWriter.reset();
        valueWriter.reset();
    }
}
