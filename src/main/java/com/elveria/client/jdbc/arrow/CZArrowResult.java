package com.elveria.client.jdbc.arrow;

import cz.shade.org.apache.arrow.memory.BufferAllocator;
import cz.shade.org.apache.arrow.util.AutoCloseables;
import cz.shade.org.apache.arrow.vector.VectorSchemaRoot;

import java.util.NoSuchElementException;

/**
 * Arrow result made of files, each an Arrow IPC stream: the batches of the first file come first,
 * then those of the next. A file is freed once the reader moves past it; close() frees the last
 * one and the allocator.
 */
public abstract class CZArrowResult implements CloseableVectorSchemaRootIterator {
  protected BufferAllocator allocator;
  private ArrowVectorIterator currentFile;

  protected CZArrowResult(BufferAllocator allocator) {
    this.allocator = allocator;
  }

  protected abstract boolean hasNextFile();

  protected abstract ArrowVectorIterator readNextFile();

  @Override
  public boolean hasNext() {
    // A file without batches is passed over.
    while (currentFile == null || !currentFile.hasNext()) {
      if (!hasNextFile()) {
        return false;
      }
      try {
        AutoCloseables.close(currentFile);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
      currentFile = readNextFile();
    }
    return true;
  }

  @Override
  public VectorSchemaRoot next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    return currentFile.next();
  }

  @Override
  public void close() throws Exception {
    AutoCloseables.close(currentFile, allocator);
    currentFile = null;
  }
}
