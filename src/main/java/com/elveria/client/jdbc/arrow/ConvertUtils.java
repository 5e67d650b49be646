/*
 * Maps the driver's column descriptions to Avatica ColumnMetaData, one entry per column in the
 * same order, filling in each column's JDBC type code, name, nullability, sign, display size,
 * precision and scale.
 */
package com.elveria.client.jdbc.arrow;

import com.elveria.client.jdbc.core.CZColumnMetaData;

import cz.shade.org.apache.calcite.avatica.ColumnMetaData;
import cz.shade.org.apache.calcite.avatica.SqlType;

import java.util.ArrayList;
import java.util.List;

public class ConvertUtils {

  /**
   * Avatica column metadata for the result columns, in order. The list is mutable, as
   * CZArrowResultSet.cancel clears it.
   */
  public static List<ColumnMetaData> convertToColumnMetaDataList(List<CZColumnMetaData> columns) {
    List<ColumnMetaData> result = new ArrayList<>(columns.size());
    for (int i = 0; i < columns.size(); i++) {
      CZColumnMetaData column = columns.get(i);
      SqlType sqlType = SqlType.valueOf(column.getColumnType());
      ColumnMetaData.Rep rep = ColumnMetaData.Rep.nonPrimitiveRepOf(sqlType);
      // The ordinal is the zero-based index, label and name are both the column name, and the
      // class name is the boxed Java class of the SQL type.
      result.add(
          new ColumnMetaData(i, false, true, false, false, column.isNullable(), column.isSigned(),
              column.getColumnDisplayLength(), column.getColumnName(), column.getColumnName(), null,
              column.getPrecision(), column.getScale(), null, null,
              ColumnMetaData.scalar(column.getColumnType(), column.getColumnTypeName(), rep),
              true, false, false, sqlType.boxedClass().getName()));
    }
    return result;
  }
}
