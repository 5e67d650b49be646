/*
 * Presents a stream of Arrow VectorSchemaRoot batches as a forward-only Avatica JDBC result set.
 * fromIterator turns the column metadata into a SELECT signature, binds the iterator and loads the
 * first batch. Each batch is wrapped in a CZArrowCursor and passed to execute2. next() moves on to
 * the following batch when the current cursor runs out. The iterator and current root are set to
 * null once they are drained or closed, and next() reads that null as the end; currentRow counts
 * the rows handed out and is checked against a nonzero maxRows.
 */
package com.elveria.client.jdbc.arrow;

import com.elveria.client.jdbc.core.CZColumnMetaData;

import cz.shade.org.apache.arrow.util.AutoCloseables;
import cz.shade.org.apache.arrow.vector.VectorSchemaRoot;
import cz.shade.org.apache.calcite.avatica.AvaticaResultSet;
import cz.shade.org.apache.calcite.avatica.AvaticaResultSetMetaData;
import cz.shade.org.apache.calcite.avatica.AvaticaStatement;
import cz.shade.org.apache.calcite.avatica.ColumnMetaData;
import cz.shade.org.apache.calcite.avatica.Meta;
import cz.shade.org.apache.calcite.avatica.QueryState;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CZArrowResultSet extends AvaticaResultSet {
  private static final Logger logger = LoggerFactory.getLogger(CZArrowResultSet.class);

  private int currentRow = 0; // Number of rows that has been fetched
  private final int maxRows; // Maximum number of rows to return; 0 means no limit
  /**
   * Set by execute(List, iterator) and reused for the cursor of every batch, so it must be stored
   * before any batch is executed.
   */
  private List<ColumnMetaData> columnMetaDatas;
  /**
   * Null before execute and after closeVectors; next() returns false at once while it is null.
   */
  private CloseableVectorSchemaRootIterator vectorSchemaRootIterator;
  /**
   * The batch the installed cursor reads; null after the iterator is drained, which next() takes
   * as the end of rows.
   */
  private VectorSchemaRoot currentVectorSchemaRoot;
  /**
   * Only stored and handed back by the location accessors below; nothing else in this class reads
   * it.
   */
  private List<String> locations = new ArrayList<>();

  CZArrowResultSet(
      AvaticaStatement statement,
      QueryState state,
      Meta.Signature signature,
      ResultSetMetaData resultSetMetaData,
      TimeZone timeZone,
      Meta.Frame firstFrame,
      int maxRows)
      throws SQLException {
    super(statement, state, signature, resultSetMetaData, timeZone, firstFrame);
    this.maxRows = maxRows;
  }

  public static CZArrowResultSet fromIterator(
      List<CZColumnMetaData> czColumnMetaDatas, CloseableVectorSchemaRootIterator iterator)
      throws SQLException {
    // No row limit: every row of the iterator is returned.
    return fromIterator(czColumnMetaDatas, iterator, 0);
  }

  /**
   * The result set has no statement and no first frame, and it uses the JVM default time zone. The
   * first batch is loaded before returning, so the caller gets a set positioned before its first
   * row.
   */
  public static CZArrowResultSet fromIterator(
      List<CZColumnMetaData> czColumnMetaDatas,
      CloseableVectorSchemaRootIterator iterator,
      int maxRows)
      throws SQLException {
    final List<ColumnMetaData> columnMetaDatas =
        ConvertUtils.convertToColumnMetaDataList(czColumnMetaDatas);
    final TimeZone timeZone = TimeZone.getDefault();
    final QueryState state = new QueryState();
    Meta.Signature signature =
        new Meta.Signature(
            columnMetaDatas,
            null,
            Collections.emptyList(),
            Collections.emptyMap(),
            null,
            Meta.StatementType.SELECT);

    final AvaticaResultSetMetaData resultSetMetaData =
        new AvaticaResultSetMetaData(null, null, signature);

    final CZArrowResultSet resultSet =
        new CZArrowResultSet(null, state, signature, resultSetMetaData, timeZone, null, maxRows);

    resultSet.execute(columnMetaDatas, iterator);
    return resultSet;
  }

  /**
   * Blocks Avatica's own execution path; rows can enter only through execute(List, iterator).
   */
  @Override
  protected AvaticaResultSet execute() throws SQLException {
    throw new RuntimeException("Can only execute with execute(Iterator<VectorSchemaRoot>)");
  }

  /**
   * execute2 rebuilds the column accessors over the new cursor, so columnMetaDatas must already be
   * set.
   */
  private void execute(VectorSchemaRoot vectorSchemaRoot) {
    execute2(new CZArrowCursor(vectorSchemaRoot), this.columnMetaDatas);
  }

  /**
   * Metadata and iterator are stored before loading because execute(VectorSchemaRoot) reads
   * columnMetaDatas; an empty iterator closes at once and installs no cursor.
   */
  void execute(List<ColumnMetaData> columnMetaDatas, CloseableVectorSchemaRootIterator iterator) {
    this.columnMetaDatas = columnMetaDatas;
    this.vectorSchemaRootIterator = iterator;
    loadNextVectorSchemaRoot();
    executeForCurrentVectorSchemaRoot();
  }

  /**
   * When the iterator is exhausted it is closed and currentVectorSchemaRoot becomes null, which is
   * the end signal next() checks; checked failures are rethrown unchecked.
   */
  private void loadNextVectorSchemaRoot() {
    if (vectorSchemaRootIterator == null) {
      return;
    }
    if (vectorSchemaRootIterator.hasNext()) {
      currentVectorSchemaRoot = vectorSchemaRootIterator.next();
    } else {
      try {
        closeVectors();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  private void executeForCurrentVectorSchemaRoot() {
    if (currentVectorSchemaRoot != null) { // Otherwise empty result set.
      execute(currentVectorSchemaRoot);
    }
  }

  /**
   * Result sets built by fromIterator have a null statement, so here only the vectors are released
   * and the row count reset.
   */
  private void closeInternal() {
    try {
      if (statement != null && statement.isCloseOnCompletion()) {
        statement.close();
      }
      closeVectors();
      this.currentRow = 0;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Clearing both fields makes loadNextVectorSchemaRoot and next() treat the set as finished.
   */
  private void closeVectors() throws Exception {
    AutoCloseables.close(vectorSchemaRootIterator);
    currentVectorSchemaRoot = null;
    vectorSchemaRootIterator = null;
  }

  /**
   * The loop skips empty batches: when super.next() finds the cursor drained, the next batch is
   * installed and tried. The limit is checked before the row is counted; with maxRows 2 the third
   * call sees currentRow 2, closes and returns false.
   */
  @Override
  public boolean next() throws SQLException {
    if (vectorSchemaRootIterator == null) {
      return false;
    }
    while (true) {
      final boolean hasNext = super.next();
      if (maxRows != 0 && currentRow >= maxRows) {
        closeInternal();
        return false;
      }
      if (hasNext) {
        currentRow++;
        return true;
      } else {
        loadNextVectorSchemaRoot();
        if (currentVectorSchemaRoot == null) {
          closeInternal();
          return false;
        }
        executeForCurrentVectorSchemaRoot();
      }
    }
  }

  /**
   * Signature columns are cleared before Avatica's cancel runs, then the vectors are released and
   * the row count reset.
   */
  @Override
  protected void cancel() {
    signature.columns.clear();
    super.cancel();
    try {
      closeVectors();
      currentRow = 0;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Failures from each step are gathered instead of stopping the sequence, so later steps still
   * run. Each one is logged, then any one of them is rethrown wrapped; a set that is already
   * closed skips every step.
   */
  @Override
  public void close() {
    final Set<Exception> exceptions = new HashSet<>();
    // Breaking out of this labeled block jumps straight to the reporting below.
    checkOpen:
    {
      try {
        if (isClosed()) {
          break checkOpen;
        }
      } catch (SQLException e) {
        exceptions.add(e);
      }
      try {
        closeVectors();
        currentRow = 0;
      } catch (Exception e) {
        exceptions.add(e);
      }
      if (!Objects.isNull(statement)) {
        try {
          super.close();
        } catch (Exception e) {
          exceptions.add(e);
        }
      }
    }
    exceptions.parallelStream().forEach(e -> logger.error(e.getMessage(), e));
    exceptions.stream()
        .findAny()
        .ifPresent(
            e -> {
              throw new RuntimeException(e);
            });
  }

  /**
   * Ordinals are 1-based; ordinal 0 indexes -1 and out-of-range ordinals become an SQLException.
   * The accessor value is returned as is.
   */
  @Override
  public Object getObject(int ordinal) throws SQLException {
    checkOpen();
    try {
      return accessorList.get(ordinal - 1).getObject();
    } catch (IndexOutOfBoundsException e) {
      throw new SQLException("invalid column ordinal: " + ordinal);
    }
  }

  /**
   * SQL NULL comes back as the four-letter text "null" rather than a Java null.
   */
  @Override
  public String getString(int ordinal) throws SQLException {
    String s = super.getString(ordinal);
    if (s != null) {
      return s;
    }
    return "null";
  }

  @Override
  public String getString(String columnLabel) throws SQLException {
    String s = super.getString(columnLabel);
    if (s != null) {
      return s;
    }
    return "null";
  }

  /**
   * The count of rows returned so far, which is the 1-based position of the current row; 0 before
   * the first next() and after close.
   */
  @Override
  public int getRow() throws SQLException {
    checkOpen();
    return this.currentRow;
  }

  @Override
  public int getType() throws SQLException {
    return TYPE_FORWARD_ONLY;
  }

  /**
   * True only right after the first successful next().
   */
  @Override
  public boolean isFirst() throws SQLException {
    checkOpen();
    return currentRow == 1;
  }

  public List<String> getLocations() {
    return locations;
  }

  public void setLocations(List<String> locations) {
    this.locations = locations;
  }

  /**
   * Appends to whatever list is current, including one passed to setLocations.
   */
  public void addLocations(String location) {
    this.locations.add(location);
  }
}
