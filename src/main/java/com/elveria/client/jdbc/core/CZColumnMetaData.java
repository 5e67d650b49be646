/*
 * Describes one result column for JDBC metadata: its name, type name, java.sql.Types code,
 * nullability, length, precision, scale and display width. The JSON-string and FieldSchema
 * constructors each read the size fields first, then map the type to a Types code, and only then
 * compute the display width from both. The three-argument constructor sets the type directly and
 * uses a fixed width of 25. Getters clamp long sizes into int range, with 100 as the fallback, and
 * getColumnClassName maps a Types code to the Java class name of its values.
 */
package com.elveria.client.jdbc.core;

import cz.calvadex.FieldSchema;
import cz.shade.com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Locale;

public class CZColumnMetaData {
    /**
     * This empty array exists only to obtain the byte-array class name, "[B", which is reported
     * for binary columns.
     */
    private static final byte[] BYTE_ARRAY = new byte[0];
    /**
     * calculateDisplaySize uses this code for map columns; it has the same value as SQL_TYPE_MAP
     * in CZDataType.
     */
    @Deprecated
    public static final int SQL_MAP_TYPE = 101;
    public static final String BINARY_CLASS_NAME = BYTE_ARRAY.getClass().getName();
    private final String columnName;
    private final String columnTypeName;
    private final int columnType;
    /**
     * Width returned by getColumnDisplayLength; setColumnDisplayLength can override it after
     * construction.
     */
    private long columnDisplayLength;

    /**
     * Holds 1 for nullable and 0 otherwise, matching ResultSetMetaData.columnNullable and
     * columnNoNulls.
     */
    private int nullable;
    /**
     * Character length for CHAR and VARCHAR; it stays 0 when the source gives none, and then
     * string and binary columns get a display width of 0.
     */
    private long length;
    /**
     * precision and scale are public, so they can change after construction without recomputing
     * the display width.
     */
    public long precision;
    public long scale;

    /**
     * Only the FieldSchema constructor sets this; it stays null otherwise.
     */
    public FieldSchema fieldSchema;

    /**
     * The width defaults to 25, and length, precision and scale to 0. columnType is unboxed, so a
     * null argument throws.
     */
    public CZColumnMetaData(String columnName, String columnTypeName, Integer columnType) {
        this.columnName = columnName;
        this.columnTypeName = columnTypeName;
        this.columnType = columnType;
        this.columnDisplayLength = 25;
    }

    /**
     * Parses a JSON column description with the keys columnName, nullable, length, precision,
     * scale and typeName. The size keys are optional, and an absent key leaves its field at 0.
     */
    public CZColumnMetaData(String fieldSchema) throws SQLException {
        JSONObject json = JSONObject.parseObject(fieldSchema);
        this.columnName = json.getString("columnName");
        // Any positive value counts as nullable; stored as 1 or 0. A missing value counts as 0.
        if (json.getIntValue("nullable") > 0) {
            this.nullable = 1;
        } else {
            this.nullable = 0;
        }

        if (json.containsKey("length")) {
            this.length = json.getInteger("length");
        }

        if (json.containsKey("precision")) {
            this.precision = json.getInteger("precision");
        }

        if (json.containsKey("scale")) {
            this.scale = json.getInteger("scale");
        }
        // Upper-casing with Locale.ROOT keeps matching independent of the default locale. The
        // stored type name is this upper-case form, e.g. "INT32", unlike the lower-case names from
        // the FieldSchema path.
        this.columnTypeName = json.getString("typeName").toUpperCase(Locale.ROOT);
        // Composite and interval types map to JAVA_OBJECT and VOID maps to Types.NULL; any name
        // not listed throws SQLException.
        switch (this.columnTypeName) {
            case "INT8":
                this.columnType = Types.TINYINT;
                break;
            case "INT16":
                this.columnType = Types.SMALLINT;
                break;
            case "INT32":
                this.columnType = Types.INTEGER;
                break;
            case "INT64":
                this.columnType = Types.BIGINT;
                break;
            case "FLOAT32":
                this.columnType = Types.FLOAT;
                break;
            case "FLOAT64":
                this.columnType = Types.DOUBLE;
                break;
            case "DECIMAL":
                this.columnType = Types.DECIMAL;
                break;
            case "BOOLEAN":
                this.columnType = Types.BOOLEAN;
                break;
            case "CHAR":
                this.columnType = Types.CHAR;
                break;
            case "VARCHAR":
            case "STRING":
            case "JSON":
                this.columnType = Types.VARCHAR;
                break;
            case "BINARY":
                this.columnType = Types.VARBINARY;
                break;
            case "DATE":
                this.columnType = Types.DATE;
                break;
            case "TIMESTAMP_LTZ":
                // Tableau mode reports TIMESTAMP_LTZ as TIMESTAMP
                this.columnType = CZConnectContext.getTableauMode() ? Types.TIMESTAMP : Types.TIMESTAMP_WITH_TIMEZONE;
                break;
            case "TIMESTAMP_NTZ":
                this.columnType = Types.TIMESTAMP;
                break;
            case "INTERVAL_YEAR_MONTH":
            case "INTERVAL_DAY_TIME":
            case "ARRAY":
            case "MAP":
            case "STRUCT":
                this.columnType = Types.JAVA_OBJECT;
                break;
            case "VOID":
                this.columnType = Types.NULL;
                break;
            default:
                throw new SQLException("Unsupported data type: " + columnTypeName);
        }
        // This must run after columnType and the size fields are set, because the width is derived
        // from them.
        this.columnDisplayLength = calculateDisplaySize();
    }

    /**
     * Builds the same metadata from a FieldSchema. Only one kind of type info is read: length
     * comes from CHAR or VARCHAR info, and precision and scale come from DECIMAL info.
     */
    public CZColumnMetaData(FieldSchema fieldSchema) throws SQLException {
        this.fieldSchema = fieldSchema;
        this.columnName = fieldSchema.getName();
        if (fieldSchema.getType().getNullable()) {
            this.nullable = 1;
        } else {
            this.nullable = 0;
        }
        if (fieldSchema.getType().hasCharTypeInfo()) {
            this.length = fieldSchema.getType().getCharTypeInfo().getLength();
        } else if (fieldSchema.getType().hasVarCharTypeInfo()) {
            this.length = fieldSchema.getType().getVarCharTypeInfo().getLength();
        } else if (fieldSchema.getType().hasDecimalTypeInfo()) {
            this.precision = fieldSchema.getType().getDecimalTypeInfo().getPrecision();
            this.scale = fieldSchema.getType().getDecimalTypeInfo().getScale();
        }
        // Lower-case rendered name from CZDataTypeConverter, e.g. "int" or "array<string>".
        columnTypeName = CZDataTypeConverter.parseColumn(fieldSchema.getType());
        // Same mapping as the JSON constructor, but it switches on the category enum; any category
        // outside the listed ones throws SQLException.
        switch (fieldSchema.getType().getCategory()) {
            case INT8:
                this.columnType = Types.TINYINT;
                break;
            case INT16:
                this.columnType = Types.SMALLINT;
                break;
            case INT32:
                this.columnType = Types.INTEGER;
                break;
            case INT64:
                this.columnType = Types.BIGINT;
                break;
            case FLOAT32:
                this.columnType = Types.FLOAT;
                break;
            case FLOAT64:
                this.columnType = Types.DOUBLE;
                break;
            case DECIMAL:
                this.columnType = Types.DECIMAL;
                break;
            case BOOLEAN:
                this.columnType = Types.BOOLEAN;
                break;
            case CHAR:
                this.columnType = Types.CHAR;
                break;
            case VARCHAR:
            case STRING:
            case JSON:
                this.columnType = Types.VARCHAR;
                break;
            case BINARY:
                this.columnType = Types.VARBINARY;
                break;
            case DATE:
                this.columnType = Types.DATE;
                break;
            case TIMESTAMP_LTZ:
                // Tableau mode reports TIMESTAMP_LTZ as TIMESTAMP
                this.columnType = CZConnectContext.getTableauMode() ? Types.TIMESTAMP : Types.TIMESTAMP_WITH_TIMEZONE;
                break;
            case TIMESTAMP_NTZ:
                this.columnType = Types.TIMESTAMP;
                break;
            case INTERVAL_YEAR_MONTH:
            case INTERVAL_DAY_TIME:
            case ARRAY:
            case MAP:
            case STRUCT:
                this.columnType = Types.JAVA_OBJECT;
                break;
            case VOID:
                this.columnType = Types.NULL;
                break;
            default:
                throw new SQLException("Unsupported data type: " + fieldSchema.getType().getCategory());
        }

        this.columnDisplayLength = calculateDisplaySize();
    }

    /**
     * Picks a width from columnType. Strings and binaries use length, integers use precision plus
     * one for a sign, and decimals add one more for the point. Dates get 10, timestamps 30, floats
     * 24, booleans 5, composite types 1024 and anything else 25. Example: DECIMAL with precision
     * 10 gives 12; with precision 0 it gives 25.
     */
    private long calculateDisplaySize() {
        int timestampStringLength = 30;
        int dateStringLength = 10;
        long displayLength;
        switch (columnType) {
            case Types.VARCHAR:
            case Types.CHAR:
            case Types.BINARY:
            case Types.VARBINARY:
                displayLength = length;
                break;

            case Types.BOOLEAN:
                displayLength = 5;
                break;

            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                // Integer columns only get a precision from a JSON "precision" key or from decimal
                // info. With precision 5 the width is 6; with 0 it falls back to 25.
                if (precision > 0) {
                    displayLength = precision + 1; // for negative
                } else {
                    displayLength = 25;
                }
                break;
            case Types.DATE:
                displayLength = dateStringLength;
                break;

            case Types.DECIMAL:
                if (precision > 0) {
                    displayLength = precision + 1 + 1; // for sign and decimal point
                } else {
                    displayLength = 25;
                }
                break;

            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                displayLength = timestampStringLength;
                break;

            case Types.FLOAT:
            case Types.DOUBLE:
                displayLength = 24;
                break;
            case Types.JAVA_OBJECT:
            case Types.STRUCT:
            case Types.ARRAY:
            case SQL_MAP_TYPE:
                displayLength = 1024;
                break;

            default:
                displayLength = 25;
        }

        return displayLength;
    }

    /**
     * CHAR maps to Character. VARCHAR and every code not listed, including timestamps and
     * JAVA_OBJECT, fall through to String.
     */
    static String getColumnClassName(int columnType) {
        String columnClassName;
        switch (columnType) {
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                columnClassName = Integer.class.getName();
                break;
            case Types.BIGINT:
                columnClassName = Long.class.getName();
                break;
            case Types.DECIMAL:
                columnClassName = BigDecimal.class.getName();
                break;
            case Types.FLOAT:
                columnClassName = Float.class.getName();
                break;
            case Types.DOUBLE:
                columnClassName = Double.class.getName();
                break;
            case Types.DATE:
                columnClassName = Date.class.getName();
                break;
            case Types.BOOLEAN:
                columnClassName = Boolean.class.getName();
                break;
            case Types.CHAR:
                columnClassName = Character.class.getName();
                break;
            case Types.BINARY:
            case Types.VARBINARY:
                columnClassName = BINARY_CLASS_NAME;
                break;
            case Types.VARCHAR:
            default:
                columnClassName = String.class.getName();
                break;
        }
        return columnClassName;
    }

    public int isNullable() {
        return nullable;
    }

    /**
     * True only for the integer, decimal and floating-point codes; BOOLEAN, strings, dates and all
     * other codes count as unsigned.
     */
    public boolean isSigned() {
        return columnType == Types.INTEGER || columnType == Types.TINYINT || columnType == Types.SMALLINT || columnType == Types.BIGINT || columnType == Types.DECIMAL || columnType == Types.DOUBLE || columnType == Types.FLOAT;
    }

    /**
     * A value outside int range returns 100 instead of a truncated cast; getPrecision and getScale
     * use the same fallback.
     */
    public int getColumnDisplayLength() {
        if (columnDisplayLength <= Integer.MAX_VALUE && columnDisplayLength >= Integer.MIN_VALUE) {
            return (int) columnDisplayLength;
        }
        return 100;
    }

    public void setColumnDisplayLength(int displayLength) {
        this.columnDisplayLength = displayLength;
    }

    public int getPrecision() {
        if (precision <= Integer.MAX_VALUE && precision >= Integer.MIN_VALUE) {
            return (int) precision;
        }
        return 100;
    }

    public int getScale() {
        if (scale <= Integer.MAX_VALUE && scale >= Integer.MIN_VALUE) {
            return (int) scale;
        }
        return 100;
    }

    public int getColumnType() {
        return columnType;
    }

    public String getColumnTypeName() {
        return columnTypeName;
    }

    public String getColumnName() {
        return columnName;
    }
}
