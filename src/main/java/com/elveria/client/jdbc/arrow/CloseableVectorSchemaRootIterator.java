package com.elveria.client.jdbc.arrow;

import cz.shade.org.apache.arrow.vector.VectorSchemaRoot;

import java.util.Iterator;

/**
 * Represents a version of {@link Iterator} capable of {@link AutoCloseable} resources. A call to
 * {@link #close()} would automatically free the resources of objects of this class. Keep in mind
 * that calls to {@link #next} should be aware of the state of this instance (if {@link #close()}
 * has been called before or not).
 */
public interface CloseableVectorSchemaRootIterator
    extends Iterator<VectorSchemaRoot>, AutoCloseable {}
