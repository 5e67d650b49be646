/*
 * Names a table by schema and table name so it can key the hash maps and caches of multi-table
 * streams; equality and hashing use both fields and tolerate nulls.
 */
package com.elveria.platform.client.api.multi;

import java.io.Serializable;
import java.util.Objects;

/**
 * A table by schema and name, usable as a map key.
 */
public class TableIdentifier implements Serializable {
    public final String schemaName;
    public final String tableName;

    public TableIdentifier(String schemaName, String tableName) {
        this.schemaName = schemaName;
        this.tableName = tableName;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(o instanceof TableIdentifier)) {
            return false;
        }
        TableIdentifier other = (TableIdentifier) o;
        return Objects.equals(schemaName, other.schemaName) && Objects.equals(tableName, other.tableName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(schemaName, tableName);
    }

    @Override
    public String toString() {
        // Prints as schema.table, which is how it appears in log lines.
        return schemaName + "." + tableName;
    }
}
