/*
 * Tests OperationsEncoder on rows built through AbstractRow. An INSERT with every column set and
 * an UPDATE with only some columns set, one of them to null, are encoded into a pair of
 * RowOperationsPB. The test checks the tail bytes and the indirect data, then decodes both
 * messages back with decodeOperations. A second test checks the messages setValue throws for an
 * unknown column, a value of the wrong Java type and a null key. The table is a dynamic proxy that
 * answers getSchema and getKeySchema and returns IGSTableType.ACID for any other method.
 */
package com.elveria.platform.operator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.elveria.platform.client.Table;
import com.elveria.platform.common.Schema;

import cz.calvadex.DataType;
import cz.calvadex.DataTypeCategory;
import cz.calvadex.DecimalTypeInfo;
import cz.calvadex.FieldSchema;
import cz.calvadex.MetadataEntity;
import cz.calvadex.TableMeta;
import cz.calvadex.TableSchema;
import cz.calvadex.ingestion.Ingestion;
import cz.shade.org.apache.kudu.RowOperations;
import cz.shade.scala.Tuple2;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class OperationsEncoderTest {
    /** Stands in for the V1 KuduRow: an AbstractRow and nothing more. */
    static class TestKuduRow extends AbstractRow {
        TestKuduRow(Table table, ChangeType changeType) {
            super(table, changeType);
        }
    }

    /**
     * Every field built here is nullable, so the second test's refusal of a null id comes from id
     * being named as the key in Schema.fromMeta, not from this flag.
     */
    private static FieldSchema field(String name, DataTypeCategory category) {
        return FieldSchema.newBuilder().setName(name).setType(DataType.newBuilder().setCategory(category).setNullable(true)).build();
    }

    // Key table: id INT32 (key), big INT64, d DOUBLE, flag BOOL, name STRING, data BINARY, amount DECIMAL(20,2).
    private final Schema schema = Schema.fromMeta(MetadataEntity.Entity.newBuilder().setTable(TableMeta.newBuilder().setTableSchema(
            TableSchema.newBuilder().addAllFields(Arrays.asList(field("id", DataTypeCategory.INT32), field("big", DataTypeCategory.INT64),
                    field("d", DataTypeCategory.FLOAT64), field("flag", DataTypeCategory.BOOLEAN), field("name", DataTypeCategory.STRING),
                    field("data", DataTypeCategory.BINARY), FieldSchema.newBuilder().setName("amount").setType(DataType.newBuilder()
                            .setCategory(DataTypeCategory.DECIMAL).setNullable(true).setDecimalTypeInfo(DecimalTypeInfo.newBuilder()
                                    .setPrecision(20).setScale(2))).build())))).build(), Collections.singleton("id"), Collections.emptyList());
    /**
     * A key-only schema, used to decode the second message of the encoded pair.
     */
    private final Schema keySchema = schema.getKeySchema();
    /**
     * Any method other than the two schema getters returns IGSTableType.ACID, so a call to a
     * method with another return type would throw ClassCastException.
     */
    private final Table table = (Table) Proxy.newProxyInstance(Table.class.getClassLoader(), new Class<?>[]{Table.class},
            (proxy, method, args) -> method.getName().equals("getSchema") ? schema
                    : method.getName().equals("getKeySchema") ? keySchema : Ingestion.IGSTableType.ACID);

    @Test
    public void rowsEncodeInKuduRowFormatAndDecodeBack() {
        AbstractRow insert = new TestKuduRow(table, WriteOperation.ChangeType.INSERT);
        // One value per column in column order, with the Java type each column takes: Integer,
        // Long, Double, Boolean, String, byte[], and a BigDecimal of scale 2 for DECIMAL(20,2).
        Object[] values = {1, 2L, 1.5, true, "ab", new byte[]{1, 2, 3}, new BigDecimal("-12.34")};
        for (int i = 0; i < values.length; i++) {
            // Columns are set in index order, which is also the order the decoded map keeps, so
            // the values array can be compared to that map's values directly.
            insert.setValue(schema.getColumnByIndex(i).getName(), values[i]);
        }
        // UPDATE with name set null, data set and big, d, flag, amount unset.
        AbstractRow update = new TestKuduRow(table, WriteOperation.ChangeType.UPDATE);
        update.setValue("id", 2);
        update.setValue("name", null);
        update.setValue("data", new byte[]{9});

        // _1 holds the full rows; _2 holds the same operations with key columns only, as the
        // key-schema decode below shows.
        Tuple2<RowOperations.RowOperationsPB, RowOperations.RowOperationsPB> pb = OperationsEncoder.encodeOperations(Arrays.asList(insert, update));
        byte[] rows = pb._1.getRows().toByteArray();
        // Second row: op 2, is-set bits 0,4,5, null bit 4, id 2, data at offset 5 length 1 of indirect_data.
        byte[] expected = {2, 0x31, 0x10, 2, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0};
        // Only the tail is compared, so the insert row's bytes before it are not pinned down here.
        assertArrayEquals(expected, Arrays.copyOfRange(rows, rows.length - expected.length, rows.length));
        // Indirect data holds every string and binary value in row order: the insert's "ab" and
        // {1,2,3}, then the update's {9}.
        assertArrayEquals(new byte[]{'a', 'b', 1, 2, 3, 9}, pb._1.getIndirectData().toByteArray());

        List<Tuple2<WriteOperation.ChangeType, Map<String, Object>>> decoded = OperationsEncoder.decodeOperations(pb._1, schema);
        assertEquals(2, decoded.size());
        assertEquals(WriteOperation.ChangeType.INSERT, decoded.get(0)._1);
        assertArrayEquals(values, decoded.get(0)._2.values().toArray());
        assertEquals(WriteOperation.ChangeType.UPDATE, decoded.get(1)._1);
        // The update decodes to only the columns that were set, in column order, and the column
        // set to null is present with a null value rather than left out.
        assertEquals(Arrays.asList("id", "name", "data"), Arrays.asList(decoded.get(1)._2.keySet().toArray()));
        assertEquals(null, decoded.get(1)._2.get("name"));
        assertArrayEquals(new byte[]{9}, (byte[]) decoded.get(1)._2.get("data"));

        Map<String, Object> key = new LinkedHashMap<>();
        key.put("id", 2);
        // get(1) is the update, whose key-only row carries id 2 and nothing else.
        assertEquals(key, OperationsEncoder.decodeOperations(pb._2, keySchema).get(1)._2);
    }

    @Test
    public void rowRefusesUnknownColumnWrongTypeAndNullKey() {
        AbstractRow row = new TestKuduRow(table, WriteOperation.ChangeType.UPSERT);
        // Each entry is column, value and the exact IllegalArgumentException message; an Integer
        // for the INT64 column is refused, so setValue does no widening.
        Object[][] refused = {{"nope", 1, "Unknown column: nope"}, {"big", 1, "Column big of type INT64 does not take a java.lang.Integer."},
                {"id", null, "Column id is not nullable."}};
        for (Object[] r : refused) {
            try {
                row.setValue((String) r[0], r[1]);
                // Reached only if setValue accepted the value; fail() throws AssertionError, which
                // the catch below does not take.
                fail();
            } catch (IllegalArgumentException e) {
                assertEquals(r[2], e.getMessage());
            }
        }
    }
}
