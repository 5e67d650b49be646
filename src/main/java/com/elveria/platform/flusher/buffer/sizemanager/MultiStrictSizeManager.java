/*
 * Sizes a buffer that mixes rows from several tables using measured overheads. The first row of
 * each table encodes an empty record batch for that table and stores its encoded length as that
 * table's remainder; later rows add their row allocation size. The overall byte count tracks the
 * sum of per-table totals by replacing each table's previous contribution. Only the table-aware
 * addOperation is supported, and reset drops all per-table state.
 */
package com.elveria.platform.flusher.buffer.sizemanager;

import com.elveria.platform.arrow.ArrowRecordBatchWriter;
import com.elveria.platform.arrow.ArrowTable;
import com.elveria.platform.client.api.multi.TableIdentifier;
import com.elveria.platform.operator.WriteOperation;

import java.util.HashMap;
import java.util.Map;

public class MultiStrictSizeManager implements SizeManager{

  private int currentLines = 0;
  private int currentBytes = 0;

  /**
   * Per-table remainder and summed row sizes.
   */
  private final Map<TableIdentifier, Inner> map = new HashMap<>();
  /**
   * Each table's last counted total, used to swap it out of currentBytes.
   */
  private final Map<TableIdentifier, Integer> byteSizeMap = new HashMap<>();

  @Override
  public void addOperation(WriteOperation operation) {
    throw new UnsupportedOperationException(
        String.format("not support addOperation for sizeManager %s", this.getClass().getCanonicalName())
    );
  }

  @Override
  public void addOperation(TableIdentifier identifier, WriteOperation operation) {
    Inner inner = map.computeIfAbsent(identifier, tableIdentifier -> new Inner());

    if (!inner.remainSet) {
      int remainedSize = 0;
      ArrowTable arrowTable = (ArrowTable) operation.getTable();
      // A zero-capacity, unpooled writer, used only to measure an empty batch for this table's
      // schema.
      ArrowRecordBatchWriter recordBatchWriter = new ArrowRecordBatchWriter(arrowTable, false, 0);
      try {
        recordBatchWriter.finish();
        remainedSize = recordBatchWriter.encodeArrowRow().length;
      } catch (Throwable t) {
        // Inner is already in the map but remainSet stays false, so the next row for this table
        // measures again.
        throw new RuntimeException(t);
      } finally {
        recordBatchWriter.close();
      }
      inner.remainedSize = remainedSize;
      inner.remainSet = true;
    }
    inner.currentBytes += operation.getRowAllocSize();

    // Keeps currentBytes equal to the sum over tables: a table going from 40 to 55 adds 15.
    int bytesOld = byteSizeMap.getOrDefault(identifier, 0);
    int innerSize = inner.getTotalSize();
    byteSizeMap.put(identifier, innerSize);

    currentLines += 1L;
    currentBytes = currentBytes -bytesOld +innerSize;
  }

  @Override
  public int getCurrentLines() {
    return currentLines;
  }

  @Override
  public int getCurrentBytes() {
    return currentBytes;
  }

  @Override
  public void reset() {
    currentLines = 0;
    currentBytes = 0;
    map.clear();
    byteSizeMap.clear();
  }

  /**
   * Per-table state: measured empty-batch length plus summed row allocation sizes.
   */
  private static class Inner {

    public volatile boolean remainSet = false;

    public int remainedSize = 0;

    public int currentBytes = 0;

    public int getTotalSize() {
      return remainedSize + currentBytes;
    }
  }
}
