/*
 * Converts between three type vocabularies: proto DataType categories to platform Type values,
 * java.sql.Types codes to width-based names such as "INT32", and SQL-style names such as "INT" to
 * java.sql.Types codes. The two string methods use different name sets. Types.INTEGER becomes
 * "INT32", while czTypeToJavaType takes "INT" for the same code.
 */
package com.elveria.client.jdbc.core;

import com.elveria.platform.common.Type;

import cz.calvadex.DataType;
import cz.calvadex.DataTypeCategory;

import java.sql.SQLException;
import java.sql.Types;

class CZDataType {
    /**
     * Map code with the same value as CZColumnMetaData.SQL_MAP_TYPE.
     */
    private static final int SQL_TYPE_MAP = 101;

    // Maps the proto category value to the platform type
    static Type convertToExternalType(DataType type) {
        Type outType;
        // The switch is on the raw int value, so JSON, VOID, interval, ARRAY, MAP, STRUCT and any
        // unknown value yield null, and callers must handle null. CHAR folds into VARCHAR and both
        // timestamp kinds fold into UNIXTIME_MICROS, so those distinctions are lost here.
        switch (type.getCategoryValue()) {
            case DataTypeCategory.INT8_VALUE:
                outType = Type.INT8;
                break;
            case DataTypeCategory.INT16_VALUE:
                outType = Type.INT16;
                break;
            case DataTypeCategory.INT32_VALUE:
                outType = Type.INT32;
                break;
            case DataTypeCategory.INT64_VALUE:
                outType = Type.INT64;
                break;
            case DataTypeCategory.FLOAT32_VALUE:
                outType = Type.FLOAT;
                break;
            case DataTypeCategory.FLOAT64_VALUE:
                outType = Type.DOUBLE;
                break;
            case DataTypeCategory.DECIMAL_VALUE:
                outType = Type.DECIMAL;
                break;
            case DataTypeCategory.BOOLEAN_VALUE:
                outType = Type.BOOL;
                break;
            case DataTypeCategory.VARCHAR_VALUE:
            case DataTypeCategory.CHAR_VALUE:
                outType = Type.VARCHAR;
                break;
            case DataTypeCategory.STRING_VALUE:
                outType = Type.STRING;
                break;
            case DataTypeCategory.BINARY_VALUE:
                outType = Type.BINARY;
                break;
            case DataTypeCategory.DATE_VALUE:
                outType = Type.DATE;
                break;
            case DataTypeCategory.TIMESTAMP_LTZ_VALUE:
            case DataTypeCategory.TIMESTAMP_NTZ_VALUE:
                outType = Type.UNIXTIME_MICROS;
                break;
            default:
                outType = null;
        }
        return outType;
    }

    /**
     * Maps a JDBC code to the width-based names also used in the JSON typeName. BINARY, VARBINARY
     * and LONGVARBINARY all give "BINARY" and 101 gives "MAP"; codes such as DATE or TIMESTAMP
     * throw SQLException.
     */
    static String javaTypeToCZType(int type) throws SQLException{
        switch (type) {
            case Types.CHAR:
                return "CHAR";
            case Types.VARCHAR:
                return "VARCHAR";
            case Types.DECIMAL:
                return "DECIMAL";
            case Types.INTEGER:
                return "INT32";
            case Types.BIGINT:
                return "INT64";
            case Types.TINYINT:
                return "INT8";
            case Types.SMALLINT:
                return "INT16";
            case Types.BOOLEAN:
                return "BOOLEAN";
            case Types.DOUBLE:
                return "FLOAT64";
            case Types.FLOAT:
                return "FLOAT32";
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return "BINARY";
            case SQL_TYPE_MAP:
                return "MAP";
            case Types.STRUCT:
                return "STRUCT";
            case Types.ARRAY:
                return "ARRAY";
            default:
                throw new SQLException("UnSupportedDataType javaTypeToCZType: " + type);
        }
    }

    /**
     * Matching is exact and case-sensitive, and a null name makes the String switch throw
     * NullPointerException. BINARY maps to Types.BINARY here, whereas CZColumnMetaData maps it to
     * VARBINARY.
     */
    static int czTypeToJavaType(String czType) throws SQLException {
        switch (czType) {
            case "TINYINT":
                return Types.TINYINT;
            case "SMALLINT":
                return Types.SMALLINT;
            case "INT":
                return Types.INTEGER;

            case "BIGINT":
                return Types.BIGINT;

            case "FLOAT":
                return Types.FLOAT;

            case "DOUBLE":
                return Types.DOUBLE;

            case "DECIMAL":
                return Types.DECIMAL;

            case "BOOLEAN":
                return Types.BOOLEAN;

            case "CHAR":
                return Types.CHAR;

            case "VARCHAR":
            case "STRING":
            case "JSON":
                return Types.VARCHAR;

            case "DATE":
                return Types.DATE;

            case "TIMESTAMP_LTZ":
                // Tableau mode reports TIMESTAMP_LTZ as TIMESTAMP
                return CZConnectContext.getTableauMode() ? Types.TIMESTAMP : Types.TIMESTAMP_WITH_TIMEZONE;

            case "TIMESTAMP_NTZ":
                return Types.TIMESTAMP;

            case "BINARY":
                return Types.BINARY;

            default:
                // Prefix checks accept parameterised names: "ARRAY<INT>" gives Types.ARRAY and
                // "MAP<STRING,INT>" gives 101. Lower-case forms such as "array<int>" still throw.
                if (czType.startsWith("ARRAY")) {
                    return Types.ARRAY;
                } else if (czType.startsWith("MAP")) {
                    return SQL_TYPE_MAP;
                } else if (czType.startsWith("STRUCT")) {
                    return Types.STRUCT;
                } else {
                    throw new SQLException("UnSupportedDataType czTypeToJavaType: " + czType);
                }
        }
    }
}
