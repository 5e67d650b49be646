/*
 * Sizes a Kudu row buffer by counting operations and summing each one's remainder and row
 * allocation size.
 */
package com.elveria.platform.flusher.buffer.sizemanager;

import com.elveria.platform.client.api.multi.TableIdentifier;
import com.elveria.platform.operator.WriteOperation;

public class KuduSizeManager implements SizeManager{
  private int currentLines = 0;
  private int currentBytes = 0;

  @Override
  public void addOperation(WriteOperation operation) {
    currentLines += 1L;
    // Unlike the Arrow managers, the remainder is added for every row rather than once per batch.
    currentBytes += operation.getRemainedSize() + operation.getRowAllocSize();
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
    return currentBytes;
  }

  @Override
  public void reset() {
    currentLines = 0;
    currentBytes = 0;
  }
}
