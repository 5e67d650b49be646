/*
 * Declares arrays read by position and builds one getter per column type that returns an element
 * in the internal form DataGetters defines. The getter is chosen once from the type, so each read
 * is a single method call. A null check wraps the chosen getter, so typed getters are never called
 * on a null position.
 */
package com.elveria.platform.catalyst.data;

import cz.calvadex.DataType;

/**
 * An array of elements of one type, read by position.
 */
public interface InternalArray extends DataGetters {

    int size();

    /**
     * Reads from any DataGetters, so row fields use the same getters (InternalRow.createFieldGetter).
     */
    interface ElementGetter {
        Object getElementOrNull(DataGetters array, int pos);
    }

    /**
     * Reads the element in the internal form of its type, or null: strings as UTF-8 bytes, decimals
     * at the type's scale, STRUCT as an InternalRow of the struct's field count.
     */
    static ElementGetter createElementGetter(DataType type) {
        ElementGetter getter;
        switch (type.getCategory()) {
            case BOOLEAN:
                getter = DataGetters::getBoolean;
                break;
            case INT8:
                getter = DataGetters::getByte;
                break;
            case INT16:
                getter = DataGetters::getShort;
                break;
            case INT32:
                getter = DataGetters::getInt;
                break;
            case INT64:
                getter = DataGetters::getLong;
                break;
            case FLOAT32:
                getter = DataGetters::getFloat;
                break;
            case FLOAT64:
                getter = DataGetters::getDouble;
                break;
            case DECIMAL:
                // Precision and scale are read once and captured by the lambda. GenericGetters
                // ignores precision and calls setScale without a rounding mode, so a value with
                // more fractional digits than the scale throws ArithmeticException.
                int precision = (int) type.getDecimalTypeInfo().getPrecision();
                int scale = (int) type.getDecimalTypeInfo().getScale();
                getter = (array, pos) -> array.getDecimal(pos, precision, scale);
                break;
            case CHAR:
            case VARCHAR:
            case STRING:
            case JSON:
                // The four string categories all read UTF-8 bytes rather than a String, so a
                // GenericGetters value stored as a String is encoded again on every read.
                getter = DataGetters::getStringBytes;
                break;
            case BINARY:
                getter = DataGetters::getBinary;
                break;
            case DATE:
                getter = DataGetters::getDate;
                break;
            case TIMESTAMP_LTZ:
            case TIMESTAMP_NTZ:
                getter = DataGetters::getTimestamp;
                break;
            case INTERVAL_DAY_TIME:
                getter = DataGetters::getIntervalDayTime;
                break;
            case INTERVAL_YEAR_MONTH:
                getter = DataGetters::getIntervalYearMonth;
                break;
            case ARRAY:
                getter = DataGetters::getArray;
                break;
            case MAP:
                getter = DataGetters::getMap;
                break;
            case STRUCT:
                // The struct's field count is captured here; GenericGetters.getRow ignores it and
                // wraps the stored Object[] as it is.
                int numFields = type.getStructTypeInfo().getFieldsCount();
                getter = (array, pos) -> array.getRow(pos, numFields);
                break;
            default:
                // A category without a case fails when the getter is built, not when a value is
                // read.
                throw new UnsupportedOperationException("not support dataType: " + type);
        }
        // isNullAt is checked first because a typed getter such as GenericGetters.getInt would
        // unbox a null and throw NullPointerException.
        return (array, pos) -> array.isNullAt(pos) ? null : getter.getElementOrNull(array, pos);
    }
}
