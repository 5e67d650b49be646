/*
 * Feeds Arrow IPC files held in memory as byte arrays to CZArrowResult. Each
 * hasNextFile/readNextFile call consumes the next array in list order and parses it into an
 * ArrowVectorIterator on the shared allocator. The one-argument constructor creates its own
 * RootAllocator with no practical limit.
 */
package com.elveria.client.jdbc.arrow;

import cz.shade.org.apache.arrow.memory.BufferAllocator;
import cz.shade.org.apache.arrow.memory.RootAllocator;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CZInMemoryArrowResult extends CZArrowResult {
  private static final Logger logger = LoggerFactory.getLogger(CZInMemoryArrowResult.class);

  private final Iterator<byte[]> inputIterator;

  public CZInMemoryArrowResult(List<byte[]> inMemoryArrowFiles) {
    this(inMemoryArrowFiles, new RootAllocator(Long.MAX_VALUE));
  }

  public CZInMemoryArrowResult(List<byte[]> inMemoryArrowFiles, BufferAllocator allocator) {
    super(allocator);
    // Each array is read once; the iterator cannot be rewound.
    this.inputIterator = inMemoryArrowFiles.iterator();
  }

  @Override
  protected boolean hasNextFile() {
    return this.inputIterator.hasNext();
  }

  /**
   * Parse failures come back unchecked. Calling this after hasNextFile returns false throws
   * NoSuchElementException from the iterator.
   */
  @Override
  protected ArrowVectorIterator readNextFile() {
    try {
      logger.debug("Read next in-memory arrow ipc file.");
      return new ArrowVectorIterator(this.inputIterator.next(), allocator);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void close() throws Exception {
    super.close();
  }
}
