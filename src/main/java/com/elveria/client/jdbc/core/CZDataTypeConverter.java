/*
 * Renders a column type as a lower-case SQL-style name and recurses through arrays, maps and
 * structs, e.g. map<string,array<int>>. One overload reads a JSON type description and the other a
 * proto DataType. Both send scalar categories through convertColumnTypeName.
 */
package com.elveria.client.jdbc.core;

import cz.calvadex.DataType;
import cz.calvadex.StructTypeInfo;
import cz.shade.com.alibaba.fastjson.JSONArray;
import cz.shade.com.alibaba.fastjson.JSONObject;

import java.util.List;

public class CZDataTypeConverter {
    /**
     * Upper-cases with the default locale before matching. Names not listed, such as ARRAY, MAP
     * and STRUCT, come back unchanged in their original case, and the callers handle them.
     */
    private static String convertColumnTypeName(String type){
        switch (type.toUpperCase()) {
            case "INT8":
                return "tinyint";
            case "INT16":
                return "smallint";
            case "INT32":
                return "int";
            case "INT64":
                return "bigint";
            case "BOOLEAN":
                return "boolean";
            case "FLOAT32":
                return "float";
            case "FLOAT64":
                return "double";
            case "DECIMAL":
                return "decimal";
            case "STRING":
                return "string";
            case "VARCHAR":
                return "varchar";
            case "CHAR":
                return "char";
            case "JSON":
                return "json";
            case "BINARY":
                return "binary";
            case "DATE":
                return "date";
            case "TIMESTAMP_LTZ":
                return "timestamp_ltz";
            case "TIMESTAMP_NTZ":
                return "timestamp_ntz";
            case "INTERVAL_YEAR_MONTH":
                return "interval_year_month";
            case "INTERVAL_DAY_TIME":
                return "interval_day_time";
            case "VOID":
                return "void";
            default:
                return type;
        }
    }
    /**
     * Reads "category" and, for nested types, arrayTypeInfo.elementType, the keyType and valueType
     * of mapTypeInfo, or structTypeInfo.fields with each field's name and type. A recursive call
     * renders each child, so nesting depth is limited only by the input.
     */
    public static String parseColumn(JSONObject jsonObject) {
        String type = convertColumnTypeName(jsonObject.getString("category"));
        // Lower-cased because convertColumnTypeName returns the category unchanged for nested
        // types.
        switch (type.toLowerCase()) {
            case "array":
                return "array<" + parseColumn(jsonObject.getJSONObject("arrayTypeInfo").getJSONObject("elementType")) + ">";
            case "map":
                return "map<" + parseColumn(jsonObject.getJSONObject("mapTypeInfo").getJSONObject("keyType"))
                        + "," + parseColumn(jsonObject.getJSONObject("mapTypeInfo").getJSONObject("valueType")) + ">";
            case "struct":
                JSONArray fields = jsonObject.getJSONObject("structTypeInfo").getJSONArray("fields");
                StringBuilder sb = new StringBuilder();
                sb.append("struct<");
                for (int i = 0; i < fields.size(); i++) {
                    JSONObject field = fields.getJSONObject(i);
                    // Each field is written as name:type followed by a comma; fields a INT32 and b
                    // STRING build "struct<a:int,b:string,".
                    sb.append(field.getString("name")).append(":").append(parseColumn(field.getJSONObject("type"))).append(",");
                }
                // Dropping the last comma before closing turns the example into
                // "struct<a:int,b:string>".
                sb.deleteCharAt(sb.length() - 1);
                sb.append(">");
                return sb.toString();
            default:
                return type;
        }
    }

    /**
     * Same rendering from the proto type; an array of FLOAT64 gives "array<double>", and a map
     * from STRING to INT32 gives "map<string,int>".
     */
    public static String parseColumn(DataType dataType) {
        switch (dataType.getCategory()) {
            case ARRAY:
                return "array<" + parseColumn(dataType.getArrayTypeInfo().getElementType()) + ">";
            case MAP:
                return "map<" + parseColumn(dataType.getMapTypeInfo().getKeyType())
                        + "," + parseColumn(dataType.getMapTypeInfo().getValueType()) + ">";
            case STRUCT:
                List<StructTypeInfo.Field> fields = dataType.getStructTypeInfo().getFieldsList();
                StringBuilder sb = new StringBuilder();
                sb.append("struct<");
                for (StructTypeInfo.Field field : fields) {
                    sb.append(field.getName()).append(":").append(parseColumn(field.getType())).append(",");
                }
                // Removes the trailing comma just as the JSON overload does.
                sb.deleteCharAt(sb.length() - 1);
                sb.append(">");
                return sb.toString();
            default:
                // The enum name is upper case, which convertColumnTypeName expects.
                return convertColumnTypeName(dataType.getCategory().name());
        }
    }
}
