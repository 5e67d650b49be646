/*
 * Estimates the byte size of a buffered batch of Arrow rows for one table. Each added operation
 * adds its row allocation size, and getCurrentBytes adds a fixed remainder taken from the first
 * operation, plus estimates for the validity bitmaps and per-column metadata. The remainder and
 * column count are captured once per fill cycle, and reset clears them so the next operation reads
 * them again.
 */
package com.elveria.platform.flusher.buffer.sizemanager;

import com.elveria.platform.arrow.ArrowTable;
import com.elveria.platform.client.api.multi.TableIdentifier;
import com.elveria.platform.operator.WriteOperation;

public class ArrowSizeManager implements SizeManager {

  private int currentLines = 0;
  private int currentBytes = 0;

  private int columnSize = 0;

  private volatile boolean remainSet = false;

  private int remainedSize = 0;

  private int validSetSize = 0;

  private int metaDataSize = 0;

  @Override
  public void addOperation(WriteOperation operation) {
    // Only the first operation after construction or reset sets the remainder and column count, so
    // later rows must belong to the same table.
    if (!remainSet) {
      remainedSize = operation.getRemainedSize();
      columnSize = ((ArrowTable) operation.getTable()).getArrowSchema().getColumnCount();
      remainSet = true;
    }
    currentLines += 1L;
    currentBytes += operation.getRowAllocSize();
    // One validity bit per row per column, rounded up to whole bytes: 10 rows and 3 columns give
    // (10+7)/8 = 2 bytes per column, 6 in total.
    validSetSize = ((currentLines + 8 - 1) / 8) * columnSize ;
    // Depends only on the column count: 3 columns give 48 + 7*16 = 160 bytes.
    metaDataSize = 1 * columnSize * 16 + (2 * columnSize + 1) * 16;
  }

  @Override
  public void addOperation(TableIdentifier identifier, WriteOperation operation) {
    throw new UnsupportedOperationException(
        String.format("not support addOperation for sizeManager %s", this.getClass().getCanonicalName())
    );
  }

  @Override
  public int getCurrentLines() {
    return currentLines;
  }

  @Override
  public int getCurrentBytes() {
    return currentBytes + remainedSize + validSetSize + metaDataSize;
  }

  @Override
  public void reset() {
    currentLines = 0;
    currentBytes = 0;
    remainedSize = 0;
    columnSize = 0;
    validSetSize = 0;
    metaDataSize = 0;
    remainSet = false;
  }

}
