package com.elveria.platform.common;

/**
 * Column types of the ingestion side that a lakehouse column maps to (CZDataType.convertToExternalType);
 * the CSV loader converts each field by it.
 */
public enum Type {
    INT8,
    INT16,
    INT32,
    INT64,
    BOOL,
    FLOAT,
    DOUBLE,
    UNIXTIME_MICROS,
    DECIMAL,
    DATE,
    BINARY,
    STRING,
    VARCHAR
}
