package com.elveria.client.jdbc.arrow;

import cz.shade.org.apache.arrow.memory.BufferAllocator;
import cz.shade.org.apache.arrow.vector.VectorSchemaRoot;
import cz.shade.org.apache.arrow.vector.ipc.ArrowStreamReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The record batches of one Arrow IPC stream held in a byte array. Every batch is loaded into the
 * same VectorSchemaRoot, so a batch is valid only until the next call to next().
 */
public class ArrowVectorIterator implements Iterator<VectorSchemaRoot>, AutoCloseable {
  private final ArrowStreamReader reader;
  private final VectorSchemaRoot root;
  private Boolean batchLoaded;

  public ArrowVectorIterator(byte[] arrowStream, BufferAllocator allocator) throws IOException {
    this.reader = new ArrowStreamReader(new ByteArrayInputStream(arrowStream), allocator);
    // Reads the schema now, so bytes that are not an Arrow stream fail here.
    this.root = reader.getVectorSchemaRoot();
  }

  @Override
  public boolean hasNext() {
    if (batchLoaded == null) {
      try {
        batchLoaded = reader.loadNextBatch();
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    return batchLoaded;
  }

  @Override
  public VectorSchemaRoot next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    batchLoaded = null;
    return root;
  }

  @Override
  public void close() throws IOException {
    reader.close();
  }
}
