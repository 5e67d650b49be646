package com.elveria.platform.client.api;

import com.elveria.platform.client.Table;
import com.elveria.platform.operator.AbstractRow;

/**
 * A V1 row: its values go into a Kudu-style PartialRow of the table's schema.
 */
public class KuduRow extends AbstractRow {

    /**
     * With a null table the row is a pooled one, to be targeted by resetRowMeta.
     */
    public KuduRow(Table table, ChangeType changeType) {
        super(table, changeType);
    }
}
