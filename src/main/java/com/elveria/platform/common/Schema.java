package com.elveria.platform.common;

/**
 * The Kudu-style schema of a V1 table (Table.getSchema, Table.getKeySchema).
 */
public class Schema {
}
