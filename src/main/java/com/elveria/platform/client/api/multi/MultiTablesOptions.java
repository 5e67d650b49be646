package com.elveria.platform.client.api.multi;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tables of a multi-table stream, each with its tablet count. A table added without a count,
 * or one asked about that was never added, gets the default count, so getTabletNum is always
 * positive.
 */
public class MultiTablesOptions implements Serializable {
    public static final int DEFAULT_TABLET_NUM = 1;

    private final Map<TableIdentifier, Integer> tabletNums = new ConcurrentHashMap<>();

    public MultiTablesOptions addTable(String schemaName, String tableName) {
        return addTable(schemaName, tableName, DEFAULT_TABLET_NUM);
    }

    public MultiTablesOptions addTable(String schemaName, String tableName, int tabletNum) {
        if (tabletNum <= 0) {
            throw new IllegalArgumentException("tabletNum must more than 0.");
        }
        tabletNums.put(new TableIdentifier(schemaName, tableName), tabletNum);
        return this;
    }

    public Collection<TableIdentifier> getAllTableIdentifiers() {
        return tabletNums.keySet();
    }

    public int getTabletNum(String schemaName, String tableName) {
        return tabletNums.getOrDefault(new TableIdentifier(schemaName, tableName), DEFAULT_TABLET_NUM);
    }

    public void removeTable(String schemaName, String tableName) {
        tabletNums.remove(new TableIdentifier(schemaName, tableName));
    }

    /**
     * Adds the other options' tables; a table in both takes the other's tablet count.
     */
    public void mergeFrom(MultiTablesOptions other) {
        tabletNums.putAll(other.tabletNums);
    }
}
