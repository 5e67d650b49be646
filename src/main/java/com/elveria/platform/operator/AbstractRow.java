/*
 * Holds one row write: a change type, a target table, and a partial row built from that table's
 * schema, with values set by column name or by index. The row serves as its own write operation
 * and Row. Its size is the fixed allocation plus the remaining bytes of its variable-length
 * buffers. resetRowMeta rebinds an instance to a table and change type for reuse, and clean drops
 * all three fields. Non-ACID tables accept only INSERT and INSERT_IGNORE.
 */
package com.elveria.platform.operator;

import com.elveria.platform.client.Table;
import com.elveria.platform.client.api.Row;

import cz.calvadex.ingestion.Ingestion;
import cz.calvadex.ingestion.v2.IngestionV2;
import cz.shade.com.google.common.base.Preconditions;

public abstract class AbstractRow implements WriteOperation, Row {

    private WriteOperation.ChangeType changeType;
    private Table table;
    private PartialRow row;

    /**
     * With a null table all fields stay null, and setValue or size queries fail until resetRowMeta
     * supplies a table.
     */
    public AbstractRow(Table table, ChangeType changeType) {
        if (table != null) {
            // Guava throws IllegalArgumentException here, for example for an UPSERT on a non-ACID
            // table.
            Preconditions.checkArgument(table.getIgsTableType() == Ingestion.IGSTableType.ACID || changeType == ChangeType.INSERT || changeType == ChangeType.INSERT_IGNORE, "Common or Cluster Table only support Insert Operation.");
            this.table = table;
            this.changeType = changeType;
            this.row = table.getSchema().newPartialRow();
        }
    }

    @Override
    public Table getTable() {
        return table;
    }

    @Override
    public int getRemainedSize() {
        return 0;
    }

    @Override
    public int getRowAllocSize() {
        // Example: a 24-byte fixed allocation, var-length buffers with 5 and 10 bytes remaining,
        // and one null entry give 39; an empty list adds 0.
        int fixedLength = row.getRowAlloc().length;
        int varLength = row.getVarLengthData().stream().map(byteBuffer -> byteBuffer != null ? byteBuffer.remaining() : 0).reduce(Integer::sum).orElse(0);
        return fixedLength + varLength;
    }

    @Override
    public int getMemorySize() {
        return getRowAllocSize();
    }

    @Override
    public AbstractRow getRow() {
        return this;
    }

    public PartialRow getPartialRow() {
        return row;
    }

    public ChangeType type() {
        return this.changeType;
    }

    @Override
    public void setValue(String columnName, Object value) {
        this.row.addObject(columnName, value);
    }

    @Override
    public void setValue(int columnIndex, Object value) {
        // Maps the index to a name through the table's column list, so a table must be set.
        String columnName = this.table.getColumnNames().get(columnIndex);
        setValue(columnName, value);
    }

    @Override
    public AbstractRow getWriteOperation() {
        return this;
    }

    /**
     * Only ever set to true in this class; neither resetRowMeta nor clean clears it.
     */
    private volatile boolean poolStatus = false;

    @Override
    public void setPoolStatus() {
        this.poolStatus = true;
    }

    @Override
    public boolean getPoolStatus() {
        return poolStatus;
    }


    @Override
    public Row resetRowMeta(Table table, ChangeType changeType) {
        // The check runs before any field changes, so a rejected call leaves the row as it was.
        Preconditions.checkArgument(table.getIgsTableType() == Ingestion.IGSTableType.ACID || changeType == ChangeType.INSERT || changeType == ChangeType.INSERT_IGNORE, "Common or Cluster Table only support Insert Operation.");
        this.changeType = changeType;
        // Identity comparison: the same table instance resets and reuses the existing partial row,
        // while any other table, or none yet, gets a new one from its schema.
        if (this.table != null && this.table == table) {
            this.row.reset();
        } else {
            this.table = table;
            this.row = table.getSchema().newPartialRow();
        }
        return this;
    }

    @Override
    public Row resetRowMeta(Table table, IngestionV2.OperationType operationType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clean() {
        // After clean, resetRowMeta takes its new-table branch because the table is null.
        changeType = null;
        table = null;
        row = null;
    }

    @Override
    public String toString() {
        return "AbstractRow{" +
                "changeType=" + changeType +
                ", table=" + table +
                ", row=" + row +
                '}';
    }
}
