/*
 * Avatica cursor over one VectorSchemaRoot. The row position is a single int that starts at -1 and
 * is advanced by next(). The accessors from createAccessors read it through an IntSupplier
 * closure, so they always see the current row. Null flags land in AbstractCursor's wasNull array,
 * and close releases the root's buffers.
 */
package com.elveria.client.jdbc.arrow;

import com.elveria.client.jdbc.arrow.accessor.ArrowIntervalVectorAccessor;
import com.elveria.client.jdbc.arrow.accessor.ArrowTimeStampVectorAccessor;

import cz.shade.org.apache.arrow.driver.jdbc.accessor.ArrowFlightJdbcAccessorFactory;
import cz.shade.org.apache.arrow.util.AutoCloseables;
import cz.shade.org.apache.arrow.vector.FieldVector;
import cz.shade.org.apache.arrow.vector.TimeStampVector;
import cz.shade.org.apache.arrow.vector.VectorSchemaRoot;
import cz.shade.org.apache.calcite.avatica.ColumnMetaData;
import cz.shade.org.apache.calcite.avatica.util.AbstractCursor;
import cz.shade.org.apache.calcite.avatica.util.ArrayImpl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.IntSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cursor over the rows of one Arrow batch. Timestamps are read by ArrowTimeStampVectorAccessor,
 * intervals, lists, maps and structs through ArrowVectorVisitor (ArrowIntervalVectorAccessor), and
 * every other vector by the library's accessor for it.
 */
public class CZArrowCursor extends AbstractCursor {
  private static final Logger logger = LoggerFactory.getLogger(CZArrowCursor.class);

  private final VectorSchemaRoot root;
  private final int rowCount;
  /**
   * Starts at -1 so the first next() lands on row 0.
   */
  private int currentRow = -1;

  public CZArrowCursor(VectorSchemaRoot root) {
    this.root = root;
    // The row count is captured once, so later changes to the root's row count are not seen.
    this.rowCount = root.getRowCount();
  }

  @Override
  public List<Accessor> createAccessors(
      List<ColumnMetaData> columns, Calendar localCalendar, ArrayImpl.Factory factory) {
    // The lambda reads the field on each call, so one supplier serves every row.
    IntSupplier row = () -> currentRow;
    // Each accessor writes its null flag into slot 0 of the inherited wasNull array after a read,
    // so wasNull reflects the last value read.
    ArrowFlightJdbcAccessorFactory.WasNullConsumer setWasNull = isNull -> wasNull[0] = isNull;
    List<Accessor> accessors = new ArrayList<>();
    // One accessor is made per vector, in the root's field order.
    for (FieldVector vector : root.getFieldVectors()) {
      switch (vector.getField().getType().getTypeID()) {
        case Timestamp:
          // The cast holds because the type id is Timestamp.
          accessors.add(new ArrowTimeStampVectorAccessor((TimeStampVector) vector, row, setWasNull));
          break;
        case Interval:
        case List:
        case Map:
        case Struct:
          accessors.add(new ArrowIntervalVectorAccessor(vector, row, setWasNull));
          break;
        default:
          accessors.add(ArrowFlightJdbcAccessorFactory.createAccessor(vector, row, setWasNull));
      }
    }
    return accessors;
  }

  @Override
  protected Getter createGetter(int ordinal) {
    // Accessors read the vectors directly (createAccessors), never through getters.
    throw new UnsupportedOperationException("Not allowed.");
  }

  @Override
  public boolean next() {
    // With rowCount 2 the calls go -1→0 (true), 0→1 (true) and 1→2 (false). An empty batch returns
    // false on the first call, and further calls keep returning false.
    return ++currentRow < rowCount;
  }

  @Override
  public void close() {
    try {
      // Close errors are logged rather than thrown.
      AutoCloseables.close(root);
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }
  }
}
