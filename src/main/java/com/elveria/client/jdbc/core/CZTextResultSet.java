/*
 * Turns a CZResult, which yields rows as String arrays, into an Avatica JDBC result set. The
 * constructor builds a SELECT signature and runs execute2 with a TextCursor. That cursor creates
 * one TextAccessor per column, and each next pulls the following row into the shared row field.
 * The accessors index into row by column position and write nullness into lastWasNull, which the
 * cursor reports as wasNull. rowNumber counts next calls and feeds each accessor's row-number
 * supplier.
 */
package com.elveria.client.jdbc.core;

import com.elveria.client.jdbc.arrow.ConvertUtils;
import com.elveria.client.jdbc.arrow.util.CZTimestamp;

import cz.shade.org.apache.arrow.driver.jdbc.accessor.ArrowFlightJdbcAccessor;
import cz.shade.org.apache.calcite.avatica.AvaticaResultSet;
import cz.shade.org.apache.calcite.avatica.AvaticaResultSetMetaData;
import cz.shade.org.apache.calcite.avatica.ColumnMetaData;
import cz.shade.org.apache.calcite.avatica.Meta;
import cz.shade.org.apache.calcite.avatica.QueryState;
import cz.shade.org.apache.calcite.avatica.util.ArrayImpl;
import cz.shade.org.apache.calcite.avatica.util.Cursor;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/**
 * Result set over the rows of a text result (TEXT or CSV). getString gives a field as it was sent
 * and null for SQL NULL; the other getters convert the text by the column's type, and getObject
 * gives the same kinds of values as the Arrow result set (CZTimestamp for timestamps, the text for
 * intervals and nested values).
 */
public class CZTextResultSet extends AvaticaResultSet {
    private final CZResult result;
    /**
     * Filled by addLocation in the order the URLs arrive.
     */
    private final List<String> locations = new ArrayList<>();
    /**
     * Fields of the current row, one per column, with a null entry for SQL NULL. It is null before
     * the first next, after the end and after close.
     */
    private String[] row;
    /**
     * Counts every next call, the one that finds the end included: after two rows and the end call
     * it is 3.
     */
    private int rowNumber = 0;
    /**
     * Shared by all accessors, so it reflects the last getter call on any column.
     */
    private boolean lastWasNull;

    public CZTextResultSet(List<CZColumnMetaData> columnMetaDatas, CZResult result) throws SQLException {
        // The signature carries the converted columns but no SQL text and no parameters.
        this(new Meta.Signature(ConvertUtils.convertToColumnMetaDataList(columnMetaDatas), null,
                Collections.emptyList(), Collections.emptyMap(), null, Meta.StatementType.SELECT), result);
    }

    private CZTextResultSet(Meta.Signature signature, CZResult result) throws SQLException {
        // The result set has no owning statement and no first frame, and it uses the JVM default
        // time zone. Its metadata comes from the same signature.
        super(null, new QueryState(), signature, new AvaticaResultSetMetaData(null, null, signature),
                TimeZone.getDefault(), null);
        // result is set before execute2 hands over the cursor, so it is in place by the time the
        // cursor's next reads from it.
        this.result = result;
        execute2(new TextCursor(), signature.columns);
    }

    /**
     * Presigned URL of a file of this result.
     */
    public void addLocation(String presignedUrl) {
        locations.add(presignedUrl);
    }

    @Override
    public Object getObject(int ordinal) throws SQLException {
        checkOpen();
        try {
            // Ordinals are 1-based and read straight from the column's accessor, so the value is
            // exactly what TextAccessor.getObject builds. Ordinal 0 maps to index -1 and becomes
            // the SQLException.
            return accessorList.get(ordinal - 1).getObject();
        } catch (IndexOutOfBoundsException e) {
            throw new SQLException("invalid column ordinal: " + ordinal);
        }
    }

    private class TextCursor implements Cursor {
        @Override
        public List<Accessor> createAccessors(List<ColumnMetaData> columns, Calendar localCalendar,
                                              ArrayImpl.Factory factory) {
            List<Accessor> accessors = new ArrayList<>();
            for (int i = 0; i < columns.size(); i++) {
                // i is the column's position in the row array, so rows from CZResult must list
                // fields in column order.
                accessors.add(new TextAccessor(i, columns.get(i).type));
            }
            return accessors;
        }

        @Override
        public boolean next() throws SQLException {
            // At the end of the data result.next returns null, which leaves row null and stops
            // iteration.
            row = result.next();
            rowNumber++;
            return row != null;
        }

        @Override
        public void close() {
            // Only the current row is dropped; result itself is not closed here.
            row = null;
        }

        @Override
        public boolean wasNull() {
            return lastWasNull;
        }
    }

    private class TextAccessor extends ArrowFlightJdbcAccessor {
        private final int index;
        private final ColumnMetaData.AvaticaType type;

        TextAccessor(int index, ColumnMetaData.AvaticaType type) {
            // The supplier and consumer tie every accessor to the outer result set's rowNumber and
            // lastWasNull.
            super(() -> rowNumber, isNull -> lastWasNull = isNull);
            this.index = index;
            this.type = type;
        }

        @Override
        public Class<?> getObjectClass() {
            // getObject returns a different class depending on the column type, so only Object is
            // declared.
            return Object.class;
        }

        @Override
        public String getString() {
            // row must be non-null: calling a getter before next or after the end throws
            // NullPointerException.
            String text = row[index];
            // Sets both the accessor's own flag and the shared one that the cursor reports.
            this.wasNull = text == null;
            this.wasNullConsumer.setWasNull(this.wasNull);
            return text;
        }

        @Override
        public Object getObject() {
            String text = getString();
            if (text == null) {
                return null;
            }
            // type.id is a java.sql.Types code. Text that does not parse as the column's type
            // throws NumberFormatException or IllegalArgumentException. Boolean.valueOf gives true
            // only for "true" in any case, so "1" reads as false.
            switch (type.id) {
                case Types.TINYINT:
                    return Byte.valueOf(text);
                case Types.SMALLINT:
                    return Short.valueOf(text);
                case Types.INTEGER:
                    return Integer.valueOf(text);
                case Types.BIGINT:
                    return Long.valueOf(text);
                case Types.FLOAT:
                    return Float.valueOf(text);
                case Types.DOUBLE:
                    return Double.valueOf(text);
                case Types.DECIMAL:
                    return new BigDecimal(text);
                case Types.BOOLEAN:
                    return Boolean.valueOf(text);
                case Types.VARBINARY:
                    // Re-reads the field and returns it as UTF-8 bytes.
                    return getBytes();
                case Types.DATE:
                    return Date.valueOf(text);
                case Types.TIMESTAMP:
                case Types.TIMESTAMP_WITH_TIMEZONE:
                    // NTZ text is a wall-clock time read as UTC, LTZ text is in the session (JVM) zone,
                    // as the Arrow result set reads the two.
                    Timestamp timestamp = Timestamp.valueOf(text);
                    // NTZ text keeps its wall-clock reading. For example, 10:00 becomes the
                    // instant 10:00 UTC whatever the JVM zone, and the true flag marks it as NTZ.
                    if (type.name.equalsIgnoreCase("timestamp_ntz")) {
                        return new CZTimestamp(Timestamp.from(timestamp.toLocalDateTime().toInstant(ZoneOffset.UTC)), true);
                    }
                    // Timestamp.valueOf has already read the text in the JVM default zone.
                    return new CZTimestamp(timestamp, false);
                case Types.NULL:
                    return null;
                default:
                    // Covers strings, intervals, nested values and any other type code, all
                    // returned as the raw text.
                    return text;
            }
        }

        private BigDecimal decimal() {
            String text = getString();
            // Mapping SQL NULL to zero makes the integer getters return 0, as JDBC expects.
            // Parsing through BigDecimal accepts fractions and truncates them: "3.7" gives
            // intValue 3. Out-of-range values keep only the low bits: byteValue of 300 is 44.
            return text == null ? BigDecimal.ZERO : new BigDecimal(text);
        }

        @Override
        public boolean getBoolean() {
            // parseBoolean gives false for null and for any text other than "true", ignoring case.
            return Boolean.parseBoolean(getString());
        }

        @Override
        public byte getByte() {
            return decimal().byteValue();
        }

        @Override
        public short getShort() {
            return decimal().shortValue();
        }

        @Override
        public int getInt() {
            return decimal().intValue();
        }

        @Override
        public long getLong() {
            return decimal().longValue();
        }

        @Override
        public float getFloat() {
            // Narrows from the double parse, so NULL also gives 0.
            return (float) getDouble();
        }

        @Override
        public double getDouble() {
            String text = getString();
            // SQL NULL gives 0, as JDBC expects for primitives.
            return text == null ? 0 : Double.parseDouble(text);
        }

        @Override
        public BigDecimal getBigDecimal() {
            String text = getString();
            // Unlike the primitive getters, NULL stays null here.
            return text == null ? null : new BigDecimal(text);
        }

        @Override
        public byte[] getBytes() {
            String text = getString();
            return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public Date getDate(Calendar calendar) {
            // The calendar is not used. A Date from getObject is returned as is, and another
            // java.util.Date is rebuilt from its millisecond time.
            Object value = getObject();
            return value == null || value instanceof Date ? (Date) value : new Date(((java.util.Date) value).getTime());
        }

        @Override
        public Timestamp getTimestamp(Calendar calendar) {
            // The calendar is not used. A value that is already a Timestamp is returned as is, and
            // another java.util.Date is rebuilt from its millisecond time.
            Object value = getObject();
            return value == null || value instanceof Timestamp ? (Timestamp) value
                    : new Timestamp(((java.util.Date) value).getTime());
        }
    }
}
