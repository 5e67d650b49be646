/*
 * Sizes a buffered batch of Arrow rows for one table using a measured overhead rather than a
 * formula. The first operation of each cycle encodes an empty record batch for its table, and the
 * encoded length becomes the fixed remainder; every operation then adds its row allocation size.
 * getCurrentBytes returns that remainder plus the summed row sizes, and reset clears everything so
 * the next operation measures again.
 */
package com.elveria.platform.flusher.buffer.sizemanager;

import com.elveria.platform.arrow.ArrowRecordBatchWriter;
import com.elveria.platform.arrow.ArrowTable;
import com.elveria.platform.client.api.multi.TableIdentifier;
import com.elveria.platform.operator.WriteOperation;

public class ArrowStrictSizeManager implements SizeManager{

  private int currentLines = 0;
  private int currentBytes = 0;

  private volatile boolean remainSet = false;

  private int remainedSize = 0;

  @Override
  public void addOperation(WriteOperation operation) {
    if (!remainSet) {
      int remainedSize = 0;
      ArrowTable arrowTable = (ArrowTable) operation.getTable();
      // A writer with zero capacity and no pooled allocator, used only to measure the encoded
      // length of an empty batch for this schema.
      ArrowRecordBatchWriter recordBatchWriter = new ArrowRecordBatchWriter(arrowTable, false, 0);
      try {
        recordBatchWriter.finish();
        remainedSize = recordBatchWriter.encodeArrowRow().length;
      } catch (Throwable t) {
        // remainSet stays false on failure, so the next operation tries the measurement again.
        throw new RuntimeException(t);
      } finally {
        // The writer is closed whether or not encoding succeeded.
        recordBatchWriter.close();
      }
      this.remainedSize = remainedSize;
      remainSet = true;
    }
    // Lines are counted once per operation, whatever its row size.
    currentLines += 1L;
    currentBytes += operation.getRowAllocSize();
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
    return remainedSize + currentBytes;
  }
  @Override
  public void reset() {
    currentLines = 0;
    currentBytes = 0;
    remainedSize = 0;
    remainSet = false;
  }

}
