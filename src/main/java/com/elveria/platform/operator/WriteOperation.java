/*
 * Describes a row-level write: its table, sizes, the row it carries and cleanup, with ChangeType
 * giving each kind of change the byte form of the matching row-operation type.
 */
package com.elveria.platform.operator;

import com.elveria.platform.client.Table;
import com.elveria.platform.client.api.Row;
import com.elveria.platform.client.pool.RowReuseSupport;

import cz.shade.org.apache.kudu.RowOperations;

public interface WriteOperation extends RowReuseSupport {
    Table getTable();

    int getRemainedSize();

    int getRowAllocSize();

    public int getMemorySize();

    /**
     * The caller picks the returned row type, so a wrong choice fails with a ClassCastException at
     * the call site rather than here.
     */
    public <T extends Row> T getRow();

    void clean();

    enum ChangeType {
        INSERT((byte) RowOperations.RowOperationsPB.Type.INSERT.getNumber()),
        UPDATE((byte) RowOperations.RowOperationsPB.Type.UPDATE.getNumber()),
        DELETE((byte) RowOperations.RowOperationsPB.Type.DELETE.getNumber()),
        SPLIT_ROWS((byte) RowOperations.RowOperationsPB.Type.SPLIT_ROW.getNumber()),
        UPSERT((byte) RowOperations.RowOperationsPB.Type.UPSERT.getNumber()),
        RANGE_LOWER_BOUND((byte) RowOperations.RowOperationsPB.Type.RANGE_LOWER_BOUND.getNumber()),
        RANGE_UPPER_BOUND((byte) RowOperations.RowOperationsPB.Type.RANGE_UPPER_BOUND.getNumber()),
        EXCLUSIVE_RANGE_LOWER_BOUND((byte) RowOperations.RowOperationsPB.Type.EXCLUSIVE_RANGE_LOWER_BOUND.getNumber()),
        INCLUSIVE_RANGE_UPPER_BOUND((byte) RowOperations.RowOperationsPB.Type.INCLUSIVE_RANGE_UPPER_BOUND.getNumber()),
        INSERT_IGNORE((byte) RowOperations.RowOperationsPB.Type.INSERT_IGNORE.getNumber()),
        UPDATE_IGNORE((byte) RowOperations.RowOperationsPB.Type.UPDATE_IGNORE.getNumber()),
        DELETE_IGNORE((byte) RowOperations.RowOperationsPB.Type.DELETE_IGNORE.getNumber());

        /**
         * Number of the matching RowOperationsPB type, narrowed to a byte in the constant's
         * declaration.
         */
        private final byte encodedByte;

        ChangeType(byte encodedByte) {
            this.encodedByte = encodedByte;
        }

        /**
         * Returns the stored byte; for example, INSERT_IGNORE yields the number of
         * RowOperationsPB.Type.INSERT_IGNORE as a byte.
         */
        public byte toEncodedByte() {
            return this.encodedByte;
        }
    }
}
