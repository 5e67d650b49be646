/*
 * Estimates the total size of a buffer that mixes rows from several tables. Each table keeps its
 * own Inner state: remainder and column count from its first row, summed row sizes, and
 * validity-bitmap and metadata estimates recomputed on each row. The overall byte count is kept
 * current by swapping a table's previous total for its new one, and lines are counted across all
 * tables. Only the table-aware addOperation is supported; reset drops all per-table state.
 */
package com.elveria.platform.flusher.buffer.sizemanager;

import com.elveria.platform.arrow.ArrowTable;
import com.elveria.platform.client.api.multi.TableIdentifier;
import com.elveria.platform.operator.WriteOperation;

import java.util.HashMap;
import java.util.Map;

public class MultiSizeManager implements SizeManager {

  private int currentLines = 0;
  private int currentBytes = 0;

  /**
   * Per-table running state, created on the first row seen for that table.
   */
  private final Map<TableIdentifier, Inner> map = new HashMap<>();
  /**
   * The last total this table contributed to currentBytes, needed to replace it on the next row.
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
    // A table seen for the first time gets a fresh Inner, whose first row then sets its remainder
    // and column count.
    Inner inner = map.computeIfAbsent(identifier, tableIdentifier -> new Inner());
    if (!inner.remainSet) {
      inner.remainedSize = operation.getRemainedSize();
      inner.columnSize = ((ArrowTable) operation.getTable()).getArrowSchema().getColumnCount();
      inner.remainSet = true;
    }
    inner.currentBytes += operation.getRowAllocSize();
    // One validity bit per row of this table per column, rounded up to whole bytes.
    inner.validSetSize = ((++inner.lines + 8 - 1) / 8) * inner.columnSize ;
    // Depends only on this table's column count: 2 columns give 32 + 5*16 = 112 bytes.
    inner.metaDataSize = 1 * inner.columnSize * 16 + (2 * inner.columnSize + 1) * 16;

    // Replacing the table's old total with its new one keeps currentBytes equal to the sum over
    // all tables: if table A counted 100 and now counts 130, currentBytes rises by 30.
    int bytesOld = byteSizeMap.getOrDefault(identifier, 0);
    int innerSize = inner.getTotalSize();
    byteSizeMap.put(identifier, innerSize);

    // Counts rows across all tables, while Inner.lines counts only this table's rows.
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
   * Per-table size state: the same fields ArrowSizeManager keeps for a single table.
   */
  private static class Inner {

    public int columnSize = 0;

    public int lines = 0;

    public volatile boolean remainSet = false;

    public int remainedSize = 0;

    public int validSetSize = 0;

    public int metaDataSize = 0;

    public int currentBytes = 0;

    public int getTotalSize() {
      return currentBytes + remainedSize + validSetSize + metaDataSize;
    }
  }
}
