/*
 * Collects one row of column values for a write to an ArrowTable. Each Java input is converted to
 * the form its column type expects, and an estimated byte size is tallied as values arrive. Values
 * land in a BinaryRow through a BinaryRowWriter when the MemoryHolder reports memory support, and
 * in a GenericRow otherwise; the typed getters read back from whichever was built. A BitSet
 * records which columns were set, and isNullAt and validate depend on it. A pooled instance starts
 * unbound and needs resetRowMeta before any value is set; clean releases its segments and drops
 * all table state.
 */
package com.elveria.platform.client.api;

import com.elveria.platform.arrow.ArrowSchema;
import com.elveria.platform.arrow.ArrowTable;
import com.elveria.platform.catalyst.data.BinaryRow;
import com.elveria.platform.catalyst.data.DataGetters;
import com.elveria.platform.catalyst.data.GenericRow;
import com.elveria.platform.catalyst.data.InternalArray;
import com.elveria.platform.catalyst.data.InternalMap;
import com.elveria.platform.catalyst.data.InternalRow;
import com.elveria.platform.catalyst.data.Timestamp;
import com.elveria.platform.catalyst.memory.MemoryHolder;
import com.elveria.platform.catalyst.memory.MemorySegment;
import com.elveria.platform.catalyst.writer.BinaryRowWriter;
import com.elveria.platform.catalyst.writer.BinaryWriter;
import com.elveria.platform.client.Table;
import com.elveria.platform.operator.WriteOperation;
import com.elveria.platform.util.DateUtil;

import cz.calvadex.DataType;
import cz.calvadex.DataTypeCategory;
import cz.calvadex.StructTypeInfo;
import cz.calvadex.TimestampUnit;
import cz.calvadex.ingestion.Ingestion;
import cz.calvadex.ingestion.v2.IngestionV2;
import cz.shade.com.google.common.base.Preconditions;
import cz.shade.org.apache.arrow.vector.types.pojo.Field;

import java.math.BigDecimal;
import java.sql.Date;
import java.time.Duration;
import java.time.Period;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ArrowRow implements WriteOperation, DataGetters, Row {
    private ArrowTable arrowTable;
    private ArrowSchema arrowSchema;
    private IngestionV2.OperationType operationType;
    /**
     * Bit i is set once column i has been given a value, even a null one. It is the only record of
     * which columns a caller touched.
     */
    private BitSet columnsBitSet;
    /**
     * Estimated payload bytes of the values set so far: fixed widths for scalar types, and
     * String.length or array length for variable-length ones. resetRowMeta sets it back to zero.
     */
    private int rowSize;
    /**
     * Eight bytes for each variable-length value set, kept apart from rowSize and added to it in
     * getRowAllocSize.
     */
    private int offsetSize;
    private InternalRow internalRow;
    /**
     * When true, array elements and map keys and values are converted recursively. When false they
     * pass through unchanged and are not counted in rowSize.
     */
    private final boolean complexTypePreCheck;
    private final MemoryHolder memoryHolder;
    /**
     * Set only on the memory-support path; it stays null for a GenericRow-backed row.
     */
    private BinaryRowWriter binaryRowWriter;

    /**
     * Non-ACID tables accept only INSERT and INSERT_IGNORE rows. Any other combination fails here
     * with IllegalArgumentException from checkArgument, before any field is assigned.
     */
    public ArrowRow(ArrowTable arrowTable, IngestionV2.OperationType operationType, boolean complexTypePreCheck, MemoryHolder memoryHolder) {
        Preconditions.checkArgument(arrowTable.getIgsTableType() == Ingestion.IGSTableType.ACID
                        || operationType == IngestionV2.OperationType.INSERT
                        || operationType == IngestionV2.OperationType.INSERT_IGNORE,
                "Common or Cluster Table only support Insert Operation.");
        this.arrowTable = arrowTable;
        this.arrowSchema = arrowTable.getArrowSchema();
        this.operationType = operationType;
        this.columnsBitSet = new BitSet(arrowSchema.getColumnCount());
        this.complexTypePreCheck = complexTypePreCheck;
        this.memoryHolder = memoryHolder;
        // The backing row type is chosen from this flag, and every later write, size and clean
        // call branches on the same flag, so the code assumes it does not change over the row's
        // life.
        if (memoryHolder.memorySupport()) {
            this.internalRow = new BinaryRow(arrowSchema.getColumnCount());
            this.binaryRowWriter = new BinaryRowWriter((BinaryRow) internalRow, arrowSchema.getColumnCount(), memoryHolder);
        } else {
            this.internalRow = new GenericRow(arrowSchema.getColumnCount());
        }
    }

    /**
     * Leaves table, schema, bit set and backing row null. Such a row is only usable after
     * resetRowMeta, which finds no current table and builds all of them.
     */
    private ArrowRow(boolean complexTypePreCheck, MemoryHolder memoryHolder) {
        this.complexTypePreCheck = complexTypePreCheck;
        this.memoryHolder = memoryHolder;
    }

    public static ArrowRow buildReuseRow(boolean complexTypePreCheck, MemoryHolder memoryHolder) {
        return new ArrowRow(complexTypePreCheck, memoryHolder);
    }

    private void checkColumnExists(Field field) {
        if (field == null) {
            throw new IllegalArgumentException("Column name isn't present in the table's schema");
        }
    }

    /**
     * Rejects null for a non-nullable field, marks the column as set, converts the value and
     * stores the converted form in the backing row. Setting the same column twice adds its size to
     * rowSize a second time.
     */
    private void addObject(int columnIndex, Object value) {
        Field field = arrowSchema.getColumnByIndex(columnIndex);
        DataType dataType = arrowSchema.getColumnOriginalTypeByIndex(columnIndex);
        // A null from getColumnByIndex is turned into an IllegalArgumentException here.
        checkColumnExists(field);
        if (value == null && !field.isNullable()) {
            throw new UnsupportedOperationException(
                    String.format("not nullable field [%s] set with null value.", field.getName()));
        }
        columnsBitSet.set(columnIndex);
        value = castRowValueToInput(field.getName(), dataType, value);
        if (memoryHolder.memorySupport()) {
            BinaryWriter.write(binaryRowWriter, columnIndex, value, dataType);
        } else {
            internalRow.setField(columnIndex, value);
        }
    }

    /**
     * Converts one value to the stored form for dataType, recursing into arrays, maps and structs,
     * and adds its estimated size to rowSize and offsetSize. Scalars are only cast, so a value of
     * the wrong boxed type throws ClassCastException, which the catch below rewraps as
     * IllegalArgumentException. A category missing from the switch falls through to the final
     * UnsupportedOperationException.
     */
    private Object castRowValueToInput(String columnName,
                                      DataType dataType, Object value) {
        // Repeats the nullability test for nested element, key, value and struct field types,
        // which the field check in addObject does not reach.
        if (value == null && !dataType.getNullable()) {
            throw new UnsupportedOperationException(
                    String.format("not nullable field [%s] set with null value.", columnName));
        }
        if (value == null) {
            return null;
        }
        try {
            // Each branch adds the value's width before returning. For example, one INT32 plus one
            // INT64 gives rowSize 12.
            switch (dataType.getCategory()) {
                case BOOLEAN:
                    rowSize++;
                    return (Boolean) value;
                case INT8:
                    rowSize++;
                    return (Byte) value;
                case INT16:
                    rowSize += 2;
                    return (Short) value;
                case INT32:
                    rowSize += 4;
                    return (Integer) value;
                case INT64:
                    rowSize += 8;
                    return (Long) value;
                case FLOAT32:
                    rowSize += 4;
                    return (Float) value;
                case FLOAT64:
                    rowSize += 8;
                    return (Double) value;
                case DECIMAL:
                    // all decimal(128)
                    rowSize += 16;
                    // Only a BigDecimal passes; a Double or String input ends in
                    // ClassCastException.
                    if (dataType.hasDecimalTypeInfo()) {
                        return (BigDecimal)value;
                    }
                    throw new UnsupportedOperationException("Decimal dataType not has decimalTypeInfo." + dataType);
                case CHAR:
                case VARCHAR:
                    // Longer strings are cut to the declared length in chars. For VARCHAR(5),
                    // "abcdefgh" becomes "abcde", which adds 5 to rowSize and 8 to offsetSize.
                    // Shorter strings are kept as they are.
                    int length = dataType.getCategory() == DataTypeCategory.CHAR ? Integer.parseInt(String.valueOf(dataType.getCharTypeInfo().getLength()))
                            : Integer.parseInt(String.valueOf(dataType.getVarCharTypeInfo().getLength()));
                    String varcharString = ((String) value);
                    if (length < varcharString.length()) {
                        value = varcharString.substring(0, length);
                    }
                    rowSize += ((String) value).length();
                    offsetSize += 8;
                    return value;
                case STRING:
                case JSON:
                    // Text may arrive as a String, counted by char count, or as raw bytes, counted
                    // by array length. Any other class is refused.
                    if (value instanceof String) {
                        rowSize += ((String) value).length();
                        offsetSize += 8;
                        return value;
                    } else if (value instanceof byte[]){
                        rowSize += ((byte[]) value).length;
                        offsetSize += 8;
                        return value;
                    }
                    throw new UnsupportedOperationException("String dataType only support java.String or java.byte[]. value class type: "
                            + value.getClass());
                case BINARY:
                    // Only byte[] is accepted; anything else becomes a ClassCastException and then
                    // an IllegalArgumentException.
                    rowSize += ((byte[])value).length;
                    offsetSize += 8;
                    return value;
                case DATE:
                    rowSize += 4;
                    // Stored as an int day count. An Integer or Long is taken as that count, with
                    // the Long narrowed by intValue, and both go through
                    // DateUtil.checkDateWithinRange. Any other input must be a java.sql.Date and
                    // goes through DateUtil.sqlDateToEpochDays without that check.
                    if (value instanceof Integer) {
                        DateUtil.checkDateWithinRange((int) value);
                        return (int) value;
                    } else if (value instanceof Long) {
                        int finalValue = Long.valueOf((long) value).intValue();
                        DateUtil.checkDateWithinRange(finalValue);
                        return finalValue;
                    } else {
                        return DateUtil.sqlDateToEpochDays((Date) value);
                    }
                case TIMESTAMP_LTZ:
                case TIMESTAMP_NTZ:
                    rowSize += 8;
                    // A Long is read as microseconds only when the column's unit is MICROSECONDS.
                    // Any other Long, and any value that is not a java.sql.Timestamp, fails the
                    // cast below.
                    if (value instanceof Long && dataType.getTimestampInfo().getTsUnit() == TimestampUnit.MICROSECONDS) {
                        return Timestamp.fromMicros((long) value);
                    }
                    return Timestamp.fromSQLTimestamp((java.sql.Timestamp) value);
                case INTERVAL_DAY_TIME:
                    rowSize += 8;
                    // Stored as a long of milliseconds, so Duration.ofSeconds(90) becomes 90000. A
                    // Long is stored unchanged.
                    if (value instanceof Duration) {
                        return ((Duration) value).toMillis();
                    }
                    return ((Long) value).longValue();
                case INTERVAL_YEAR_MONTH:
                    rowSize += 4;
                    // Stored as an int of months from Period.toTotalMonths, which ignores days, so
                    // Period.of(1, 2, 10) gives 14. An Integer is stored unchanged.
                    if (value instanceof Period) {
                        return Long.valueOf(((Period) value).toTotalMonths()).intValue();
                    }
                    return ((Integer) value).intValue();
                case ARRAY:
                    Object[] data;
                    // An Object[] is used directly, so with complexTypePreCheck on, its elements
                    // are overwritten in the caller's array. A List is copied first. A primitive
                    // array such as int[] fails the Object[] cast. The array itself adds nothing
                    // to the counters; only its converted elements do.
                    if (value.getClass().isArray()) {
                        data = (Object[]) value;
                    } else {
                        data = ((List<?>) value).toArray(new Object[0]);
                    }
                    DataType childDataType = dataType.getArrayTypeInfo().getElementType();
                    if (complexTypePreCheck) {
                        for (int i = 0; i < data.length; i++) {
                            data[i] = castRowValueToInput(columnName, childDataType, data[i]);
                        }
                    }
                    return data;
                case MAP:
                    // With complexTypePreCheck off, the caller's map is returned untouched. With
                    // it on, the result depends on whether converting any key changes it, judged
                    // by Objects.equals.
                    DataType keyType = dataType.getMapTypeInfo().getKeyType();
                    DataType valueType = dataType.getMapTypeInfo().getValueType();
                    Map<?, ?> map = (Map)value;
                    if (complexTypePreCheck) {
                        boolean rebuildMap = false;
                        int rowSizeBefore = rowSize;
                        int offsetSizeBefore = offsetSize;
                        // Every key is checked before any value is converted in place.
                        for (Map.Entry entry : map.entrySet()) {
                            Object newKey = castRowValueToInput(columnName, keyType, entry.getKey());
                            if (!Objects.equals(newKey, entry.getKey())) {
                                rebuildMap = true;
                                break;
                            }
                        }
                        // A changed key cannot be written back through an entry, so a new HashMap
                        // is built. For example, a VARCHAR(3) key "abcdef" converts to "abc",
                        // which differs, so every key and value is converted into the copy. Keys
                        // that convert to equal values merge into one entry.
                        if (rebuildMap) {
                            // The keys checked above are counted again below.
                            rowSize = rowSizeBefore;
                            offsetSize = offsetSizeBefore;
                            Map<Object, Object> newMap = new HashMap<>();
                            for (Map.Entry<?, ?> entry : map.entrySet()) {
                                newMap.put(castRowValueToInput(columnName, keyType, entry.getKey()),
                                        castRowValueToInput(columnName, valueType, entry.getValue()));
                            }
                            return newMap;
                        }
                        // No key changed, so values are converted in place through setValue, which
                        // alters the caller's map, and the same map is returned. Keys were already
                        // counted once in the check loop.
                        for (Map.Entry entry : map.entrySet()) {
                            entry.setValue(castRowValueToInput(columnName, valueType, entry.getValue()));
                        }
                    }
                    return map;
                case STRUCT:
                    List<StructTypeInfo.Field> structFields = dataType.getStructTypeInfo().getFieldsList();
                    Object[] rowData;
                    // A Map input is read by field name; a missing name yields null, which fails
                    // if that field is not nullable. Struct fields are always converted, whatever
                    // complexTypePreCheck says.
                    if (value instanceof Map) {
                        rowData = new Object[structFields.size()];
                        Map<?, ?> structMap = (Map)value;
                        for (int i = 0; i < rowData.length; i++) {
                            String name = structFields.get(i).getName();
                            DataType structChildDataType = structFields.get(i).getType();
                            rowData[i] = castRowValueToInput(name, structChildDataType, structMap.get(name));
                        }
                    } else {
                        // An array or list must supply one value per struct field, in field order.
                        // An Object[] input is converted in place.
                        if (value.getClass().isArray()) {
                            rowData = (Object[]) value;
                        } else {
                            rowData = ((List<?>) value).toArray(new Object[0]);
                        }
                        Preconditions.checkArgument(rowData.length == structFields.size(),
                                "Input array/list size does not equal struct field count");
                        for (int i = 0; i < rowData.length; i++) {
                            String name = structFields.get(i).getName();
                            DataType structChildDataType = structFields.get(i).getType();
                            rowData[i] = castRowValueToInput(name, structChildDataType, rowData[i]);
                        }
                    }
                    return rowData;
            }
        } catch (ClassCastException ce) {
            throw new IllegalArgumentException(String.format(
                    "Value type does not match column type %s for column %s with target value %s",
                    dataType, columnName, value));
        }
        throw new UnsupportedOperationException("not support dataType: " + dataType);
    }

    @Override
    public boolean isNullAt(int columnIndex) {
        // A column that was never set reports null without consulting the backing row.
        return !columnsBitSet.get(columnIndex) ||  internalRow.isNullAt(columnIndex);
    }

    @Override
    public void setValue(String columnName, Object value) {
        int columnIndex = arrowSchema.getColumnIndex(columnName);
        setValue(columnIndex, value);
    }

    @Override
    public void setValue(int columnIndex, Object value) {
        addObject(columnIndex, value);
    }

    /**
     * INSERT, INSERT_IGNORE and UPSERT need every column set, which is checked by counting the bit
     * set against the backing row's field count. UPDATE, DELETE and DELETE_IGNORE pass with any
     * subset. A column set to null still counts as set.
     */
    public void validate() {
        switch (operationType) {
            case INSERT:
            case INSERT_IGNORE:
            case UPSERT:
                if (columnsBitSet.cardinality() != internalRow.getFieldCount()) {
                    throw new IllegalArgumentException("Insert/Upsert row must set all columns");
                }
                break;
        }
    }

    public IngestionV2.OperationType getOperationType() {
        return operationType;
    }

    public BitSet getColumnsBitSet() {
        // Returns the live bit set, which resetRowMeta clears or replaces and clean sets to null.
        return columnsBitSet;
    }

    // ----------getter------------------------------

    @Override
    public boolean getBoolean(int pos) {
        // Getters read the backing row directly and do not consult columnsBitSet.
        return internalRow.getBoolean(pos);
    }

    @Override
    public byte getByte(int pos) {
        return internalRow.getByte(pos);
    }

    @Override
    public short getShort(int pos) {
        return internalRow.getShort(pos);
    }

    @Override
    public int getInt(int pos) {
        return internalRow.getInt(pos);
    }

    @Override
    public long getLong(int pos) {
        return internalRow.getLong(pos);
    }

    @Override
    public float getFloat(int pos) {
        return internalRow.getFloat(pos);
    }

    @Override
    public double getDouble(int pos) {
        return internalRow.getDouble(pos);
    }

    @Override
    public String getString(int pos) {
        return internalRow.getString(pos);
    }

    @Override
    public byte[] getStringBytes(int pos) {
        return internalRow.getStringBytes(pos);
    }

    @Override
    public int getDate(int pos) {
        return internalRow.getDate(pos);
    }

    @Override
    public BigDecimal getDecimal(int pos, int precision, int scale) {
        return internalRow.getDecimal(pos, precision, scale);
    }

    @Override
    public Timestamp getTimestamp(int pos) {
        return internalRow.getTimestamp(pos);
    }

    @Override
    public long getIntervalDayTime(int pos) {
        return internalRow.getIntervalDayTime(pos);
    }

    @Override
    public int getIntervalYearMonth(int pos) {
        return internalRow.getIntervalYearMonth(pos);
    }

    @Override
    public byte[] getBinary(int pos) {
        return internalRow.getBinary(pos);
    }

    @Override
    public InternalArray getArray(int pos) {
        return internalRow.getArray(pos);
    }

    @Override
    public InternalMap getMap(int pos) {
        return internalRow.getMap(pos);
    }

    @Override
    public InternalRow getRow(int pos, int numFields) {
        return internalRow.getRow(pos, numFields);
    }

    // -------at alloc method-----------------------

    @Override
    public ArrowRow getWriteOperation() {
        return this;
    }

    @Override
    public int getRemainedSize() {
        // Reports the schema's per-row size, not anything accumulated on this row.
        return this.arrowSchema.getRowSize();
    }

    @Override
    public int getRowAllocSize() {
        // For example, an INT32 plus a VARCHAR holding "abc" gives rowSize 7 and offsetSize 8, so
        // 15.
        return this.rowSize + this.offsetSize;
    }

    @Override
    public int getMemorySize() {
        // With memory support, the result is the sum of the BinaryRow's segment sizes; if there
        // are no segments, Optional.get throws NoSuchElementException. Otherwise it falls back to
        // the estimate from getRowAllocSize.
        if (memoryHolder.memorySupport()) {
            return Arrays.stream(((BinaryRow) internalRow).getSegments())
                    .map(MemorySegment::size)
                    .reduce(Integer::sum)
                    .get();
        }
        return getRowAllocSize();
    }

    @Override
    public ArrowTable getTable() {
        return arrowTable;
    }

    @Override
    public ArrowRow getRow() {
        return this;
    }

    // ---------for reusable-------------------------

    private volatile boolean poolStatus = false;

    @Override
    public void setPoolStatus() {
        this.poolStatus = true;
    }

    @Override
    public boolean getPoolStatus() {
        return this.poolStatus;
    }

    @Override
    public Row resetRowMeta(Table table, WriteOperation.ChangeType changeType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Row resetRowMeta(Table table, IngestionV2.OperationType operationType) {
        // Rebinds a pooled row to a table and operation, with the same INSERT-only rule for
        // non-ACID tables as the constructor. The casts to ArrowTable mean any other Table type
        // fails with ClassCastException.
        Preconditions.checkArgument(table.getIgsTableType() == Ingestion.IGSTableType.ACID
                        || operationType == IngestionV2.OperationType.INSERT
                        || operationType == IngestionV2.OperationType.INSERT_IGNORE,
                "Common or Cluster Table only support Insert Operation.");
        this.operationType = operationType;
        // Existing storage is reused only when the table and its schema object are the same
        // instances as before. A row fresh from buildReuseRow or clean has a null table and takes
        // the rebuild branch.
        if (this.arrowTable != null && this.arrowTable == table && arrowSchema == ((ArrowTable) table).getArrowSchema()) {
            columnsBitSet.clear();
            internalRow.reset();
            if (binaryRowWriter != null) {
                binaryRowWriter.reset();
            }
        } else {
            this.arrowTable = (ArrowTable) table;
            this.arrowSchema = arrowTable.getArrowSchema();
            this.columnsBitSet = new BitSet(arrowSchema.getColumnCount());
            if (memoryHolder.memorySupport()) {
                this.internalRow = new BinaryRow(arrowSchema.getColumnCount());
                this.binaryRowWriter = new BinaryRowWriter((BinaryRow) internalRow, arrowSchema.getColumnCount(),
                        memoryHolder);
            } else {
                this.internalRow = new GenericRow(arrowSchema.getColumnCount());
            }
        }
        // The size counters restart in both branches, so a reused row reports only its new values.
        this.rowSize = 0;
        this.offsetSize = 0;
        return this;
    }

    @Override
    public void clean() {
        // Only rows with memory support release anything here: segments go back to memoryHolder
        // and all table state is dropped, so the next resetRowMeta rebuilds. Without memory
        // support this method does nothing.
        if (memoryHolder.memorySupport()) {
            if (internalRow != null) {
                internalRow.reset();
                memoryHolder.free(((BinaryRow) internalRow).getSegments());
            }
            if (columnsBitSet != null)  {
                columnsBitSet.clear();
            }
            this.arrowTable = null;
            this.arrowSchema = null;
            this.operationType = null;
            this.internalRow = null;
            this.binaryRowWriter = null;
            this.columnsBitSet = null;
            this.rowSize = 0;
            this.offsetSize = 0;
        }
    }

    @Override
    public String toString() {
        return "ArrowRow{" +
                "arrowTable=" + arrowTable +
                ", arrowSchema=" + arrowSchema +
                ", operationType=" + operationType +
                ", columnsBitSet=" + columnsBitSet +
                ", rowSize=" + rowSize +
                ", offsetSize=" + offsetSize +
                ", internalRow=" + internalRow +
                ", complexTypeRreCheck=" + complexTypePreCheck +
                ", poolStatus=" + poolStatus +
                '}';
    }
}
