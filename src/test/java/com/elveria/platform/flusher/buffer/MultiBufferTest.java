/*
 * Checks that MultiBuffer sizes the rows of each table apart. The byte count of one buffer holding
 * eight rows of A and one row of B must equal the byte counts of a buffer with only A's rows plus
 * one with only B's row.
 */
package com.elveria.platform.flusher.buffer;

import com.elveria.platform.arrow.ArrowIGSTableMeta;
import com.elveria.platform.arrow.ArrowTable;
import com.elveria.platform.catalyst.memory.MemoryHolder;
import com.elveria.platform.client.api.ArrowRow;
import com.elveria.platform.test.MockStreamMeta;

import cz.calvadex.ingestion.Ingestion;
import cz.calvadex.ingestion.v2.IngestionV2;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class MultiBufferTest {
    private static final ArrowTable A = table("a");
    private static final ArrowTable B = table("b");

    private static ArrowTable table(String name) {
        // Both tables get the same mocked NORMAL table meta and differ only in name, so any size
        // difference comes from how rows are grouped, not from their columns.
        return new ArrowTable(new ArrowIGSTableMeta(1, "s", name, MockStreamMeta.getTableMeta(Ingestion.IGSTableType.NORMAL)));
    }

    private static int bytes(List<ArrowTable> rows) {
        // Each call measures a new buffer built with the same arguments, so every count starts
        // from an empty buffer.
        MultiBuffer buffer = new MultiBuffer(1000, 1 << 20, false);
        for (ArrowTable table : rows) {
            buffer.addOperation(new ArrowRow(table, IngestionV2.OperationType.INSERT, true, MemoryHolder.NOOP_MEMORY_HOLDER));
        }
        return buffer.getCurrentBytes();
    }

    /**
     * Each table's validity bytes follow its own row count: eight rows of one table and one of
     * another weigh what they weigh apart.
     */
    @Test
    public void eachTableIsSizedByItsOwnRows() {
        List<ArrowTable> both = new ArrayList<>(Collections.nCopies(8, A));
        both.add(B);
        // Eight rows of A fill exactly eight one-bit validity slots; counting B's row with them
        // would make a ninth, which is the mix-up this split can tell apart.
        assertEquals(bytes(Collections.nCopies(8, A)) + bytes(Collections.singletonList(B)), bytes(both));
    }
}
