/*
 * Follows rows through the Arrow path of the ingestion client. A table built from a
 * CreateOrGetStream response carries 24 columns covering every data type. ArrowRow values are set
 * by column name, ArrowRecordBatchWriter gathers the rows into a batch, and the encoded stream is
 * read back with Arrow's own reader and compared cell by cell. Further cases check that a refused
 * row leaves the writer's batch and bitmaps unchanged, and that truncated map keys keep row sizes
 * stable. They also check TimestampWriter's unit handling, the refusal of bad values, and how a
 * schema change reaches both the Arrow schema and pooled rows.
 */
package com.elveria.platform.arrow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elveria.platform.arrow.writer.TimestampWriter;
import com.elveria.platform.catalyst.memory.HeapMemorySegmentPool;
import com.elveria.platform.catalyst.memory.MemoryHolder;
import com.elveria.platform.catalyst.memory.MemorySpiller;
import com.elveria.platform.client.api.ArrowRow;
import com.elveria.platform.client.schemachange.SchemaChange;

import cz.calvadex.ArrayTypeInfo;
import cz.calvadex.CharTypeInfo;
import cz.calvadex.DataType;
import cz.calvadex.DataTypeCategory;
import cz.calvadex.DecimalTypeInfo;
import cz.calvadex.MapTypeInfo;
import cz.calvadex.StructTypeInfo;
import cz.calvadex.TimestampInfo;
import cz.calvadex.TimestampUnit;
import cz.calvadex.VarCharTypeInfo;
import cz.calvadex.ingestion.Ingestion;
import cz.calvadex.ingestion.v2.IngestionV2;
import cz.shade.org.apache.arrow.memory.RootAllocator;
import cz.shade.org.apache.arrow.vector.FieldVector;
import cz.shade.org.apache.arrow.vector.IntervalYearVector;
import cz.shade.org.apache.arrow.vector.TimeStampMilliVector;
import cz.shade.org.apache.arrow.vector.TimeStampVector;
import cz.shade.org.apache.arrow.vector.VectorSchemaRoot;
import cz.shade.org.apache.arrow.vector.ipc.ArrowStreamReader;
import cz.shade.org.apache.arrow.vector.types.pojo.ArrowType;
import cz.shade.org.apache.arrow.vector.types.pojo.Field;
import cz.shade.org.apache.arrow.vector.validate.ValidateVectorDataVisitor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ArrowRowEncodingTest {
    /**
     * Claims memory support and never frees anything (doSpill returns 0), so a TrackMemoryHolder
     * built on it tracks memory without spilling.
     */
    private static final MemorySpiller SESSION = new MemorySpiller() {
        @Override
        public boolean memorySupport() {
            return true;
        }

        @Override
        public long doSpill() {
            return 0;
        }
    };

    /**
     * Every column is nullable unless a caller overrides it; only id (TYPES[0]) does.
     */
    private static DataType type(DataTypeCategory category) {
        return DataType.newBuilder().setCategory(category).setNullable(true).build();
    }

    private static DataType ts(DataTypeCategory category, TimestampUnit unit) {
        return type(category).toBuilder().setTimestampInfo(TimestampInfo.newBuilder().setTsUnit(unit)).build();
    }

    private static StructTypeInfo.Field field(String name, DataType type) {
        return StructTypeInfo.Field.newBuilder().setName(name).setType(type).build();
    }

    /**
     * Parallel to NAMES; table() gives entry i the field id i + 1. The length limits are CHAR 3,
     * VARCHAR 5 and the struct map's VARCHAR key 2. They produce the truncations expected later:
     * "abcdef" → "abc", "héllo wörld" → "héllo", "abc" → "ab".
     */
    private static final DataType[] TYPES = {
            type(DataTypeCategory.INT64).toBuilder().setNullable(false).build(),
            type(DataTypeCategory.INT8), type(DataTypeCategory.INT16), type(DataTypeCategory.INT32),
            type(DataTypeCategory.FLOAT32), type(DataTypeCategory.FLOAT64),
            type(DataTypeCategory.DECIMAL).toBuilder().setDecimalTypeInfo(DecimalTypeInfo.newBuilder().setPrecision(10).setScale(2)).build(),
            type(DataTypeCategory.BOOLEAN),
            type(DataTypeCategory.CHAR).toBuilder().setCharTypeInfo(CharTypeInfo.newBuilder().setLength(3)).build(),
            type(DataTypeCategory.VARCHAR).toBuilder().setVarCharTypeInfo(VarCharTypeInfo.newBuilder().setLength(5)).build(),
            type(DataTypeCategory.STRING), type(DataTypeCategory.JSON), type(DataTypeCategory.BINARY), type(DataTypeCategory.DATE),
            ts(DataTypeCategory.TIMESTAMP_LTZ, TimestampUnit.SECONDS), ts(DataTypeCategory.TIMESTAMP_LTZ, TimestampUnit.MILLISECONDS),
            ts(DataTypeCategory.TIMESTAMP_LTZ, TimestampUnit.MICROSECONDS), ts(DataTypeCategory.TIMESTAMP_LTZ, TimestampUnit.NANOSECONDS),
            ts(DataTypeCategory.TIMESTAMP_NTZ, TimestampUnit.MICROSECONDS),
            type(DataTypeCategory.INTERVAL_DAY_TIME), type(DataTypeCategory.INTERVAL_YEAR_MONTH),
            type(DataTypeCategory.ARRAY).toBuilder().setArrayTypeInfo(ArrayTypeInfo.newBuilder().setElementType(type(DataTypeCategory.INT32))).build(),
            type(DataTypeCategory.MAP).toBuilder().setMapTypeInfo(MapTypeInfo.newBuilder().setKeyType(type(DataTypeCategory.STRING))
                    .setValueType(type(DataTypeCategory.ARRAY).toBuilder().setArrayTypeInfo(ArrayTypeInfo.newBuilder()
                            .setElementType(type(DataTypeCategory.INT64))))).build(),
            type(DataTypeCategory.STRUCT).toBuilder().setStructTypeInfo(StructTypeInfo.newBuilder()
                    .addFields(field("x", type(DataTypeCategory.INT32)))
                    .addFields(field("ts", ts(DataTypeCategory.TIMESTAMP_LTZ, TimestampUnit.NANOSECONDS)))
                    .addFields(field("tags", type(DataTypeCategory.MAP).toBuilder().setMapTypeInfo(MapTypeInfo.newBuilder()
                            .setKeyType(type(DataTypeCategory.VARCHAR).toBuilder().setVarCharTypeInfo(VarCharTypeInfo.newBuilder().setLength(2)).build())
                            .setValueType(type(DataTypeCategory.INT32))).build()))).build()};
    /**
     * There are 24 names, in the same order as TYPES, so indexes line up with the Arrow vectors
     * read back.
     */
    private static final String[] NAMES = {"id", "i8", "i16", "i32", "f32", "f64", "dec", "b", "c", "vc", "s", "j", "bin", "d",
            "ltz_s", "ltz_ms", "ltz_us", "ltz_ns", "ntz", "ids", "iym", "arr", "m", "st"};

    /** The table as CZClient gets it: from the controller's CreateOrGetStream response. */
    private static ArrowTable table(boolean primaryKey) {
        IngestionV2.StreamSchema.Builder schema = IngestionV2.StreamSchema.newBuilder();
        for (int i = 0; i < TYPES.length; i++) {
            schema.addDataFields(IngestionV2.DataField.newBuilder().setName(NAMES[i]).setType(TYPES[i].toBuilder().setFieldId(i + 1)));
        }
        if (primaryKey) {
            schema.setPrimaryKeySpec(IngestionV2.PrimaryKeySpec.newBuilder().addFieldIds(1));
        } else {
            schema.setDistSpec(IngestionV2.DistributionSpec.newBuilder().addFieldIds(1).setNumBuckets(4));
        }
        IngestionV2.CreateOrGetStreamResponse response = IngestionV2.CreateOrGetStreamResponse.newBuilder()
                .setTableIdent(IngestionV2.TableIdentifier.newBuilder().setInstanceId(7).setSchemaName("s").setTableName("t_pk"))
                .setDataSchema(schema).setRequireCommit(primaryKey).build();
        // requireCommit is not part of the schema, so it is copied over from the response
        // separately.
        ArrowIGSTableMeta meta = new ArrowIGSTableMeta(response.getTableIdent().getInstanceId(), "s", "t_pk", response.getDataSchema());
        meta.setRequireCommit(response.getRequireCommit());
        return new ArrowTable(meta);
    }

    /**
     * Timestamps come back as raw longs in the vector's own unit, and year-month intervals as
     * total months (Period.of(1, 2, 0) → 14). Byte arrays print as number lists, and every other
     * value uses getObject, which gives JSON-like text for lists and structs.
     */
    private static String read(FieldVector vector, int i) {
        if (vector.isNull(i)) {
            return "null";
        } else if (vector instanceof TimeStampVector) {
            return String.valueOf(((TimeStampVector) vector).get(i));
        } else if (vector instanceof IntervalYearVector) {
            return String.valueOf(((IntervalYearVector) vector).get(i));
        }
        Object value = vector.getObject(i);
        return value instanceof byte[] ? Arrays.toString((byte[]) value) : String.valueOf(value);
    }

    @Test
    public void rowsOfEveryColumnTypeComeBackFromTheArrowBatch() throws Exception {
        // The heap pool is set up once, before any tracked holder is used. The loop runs the same
        // checks with the no-op holder and with a tracked one, so both must produce the same
        // batch.
        HeapMemorySegmentPool.ON_HEAP.init(0.4);
        for (MemoryHolder holder : Arrays.asList(MemoryHolder.NOOP_MEMORY_HOLDER, new MemoryHolder.TrackMemoryHolder(SESSION))) {
            ArrowTable table = table(true);
            assertEquals(Ingestion.IGSTableType.ACID, table.getIgsTableType());
            Timestamp timestamp = new Timestamp(1700000000123L);
            // setNanos replaces the fractional second, so the value reads 1700000000 in seconds,
            // 1700000000123 in ms, 1700000000123456 in µs and 1700000000123456789 in ns, as
            // expected below.
            timestamp.setNanos(123456789);
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("k1", Arrays.asList(1L, 2L));
            // A null map value comes back as an entry with only a key.
            map.put("k2", null);
            Map<String, Object> struct = new LinkedHashMap<>();
            struct.put("x", 7);
            struct.put("ts", timestamp);
            struct.put("tags", Collections.singletonMap("abc", 1));
            // Indexed like NAMES; values[0] is never used, since id is set separately. Examples:
            // Date 2024-02-29 → epoch day 19782, Duration 90 s + 5 ms → PT1M30.005S, 123.4 →
            // 123.40 at scale 2. The ntz column is given a long that is already in microseconds.
            Object[] values = {1L, (byte) -8, (short) 1600, 32, 1.5f, 2.25d, new BigDecimal("123.4"), true, "abcdef", "héllo wörld",
                    "text", "{\"a\":1}".getBytes(StandardCharsets.UTF_8), new byte[] {1, 2, 3}, Date.valueOf("2024-02-29"),
                    timestamp, timestamp, timestamp, timestamp, 1700000000123456L, Duration.ofSeconds(90, 5_000_000),
                    Period.of(1, 2, 0), Arrays.asList(1, null, 3), map, struct};
            List<ArrowRow> rows = new ArrayList<>();
            for (int r = 0; r < 3; r++) {
                // Row 0 is an INSERT of every value, row 1 an INSERT of explicit nulls, and row 2
                // an UPDATE that sets only id and i32.
                ArrowRow row = new ArrowRow(table, r < 2 ? IngestionV2.OperationType.INSERT : IngestionV2.OperationType.UPDATE, true, holder);
                row.setValue("id", (long) r + 1);
                for (int i = 1; i < NAMES.length; i++) {
                    if (r < 2 || i == 3) {
                        // Row 1 sets null explicitly, so those columns still count as set; row 2
                        // sets only index 3, i32, to 33.
                        row.setValue(NAMES[i], r == 0 ? values[i] : r == 1 ? null : 33);
                    }
                }
                row.validate();
                rows.add(row);
            }
            ArrowRecordBatchWriter writer = new ArrowRecordBatchWriter(table, false, -1);
            for (ArrowRow row : rows) {
                writer.write(row);
            }
            writer.finish();
            // Operation types stay in write order. In the bitmap, rows 0 and 1 set every column,
            // explicit nulls included, giving three −1 bytes each. Row 2 sets only id (bit 0) and
            // i32 (bit 3): 1 + 8 = 9, then 0, 0.
            assertEquals(Arrays.asList(IngestionV2.OperationType.INSERT, IngestionV2.OperationType.INSERT,
                    IngestionV2.OperationType.UPDATE), writer.getOperationTypes());
            // 24 columns: 3 bytes per row, bit i of a row is column i
            assertArrayEquals(new byte[] {-1, -1, -1, -1, -1, -1, 9, 0, 0}, writer.encodeIsSetBitMaps());
            byte[] payload = writer.encodeArrowRow();
            // The payload is an Arrow IPC stream, read back with a separate allocator; the visitor
            // below checks that each vector's buffers agree with its data.
            try (RootAllocator allocator = new RootAllocator();
                 ArrowStreamReader reader = new ArrowStreamReader(new ByteArrayInputStream(payload), allocator)) {
                assertTrue(reader.loadNextBatch());
                VectorSchemaRoot root = reader.getVectorSchemaRoot();
                for (FieldVector vector : root.getFieldVectors()) {
                    vector.accept(new ValidateVectorDataVisitor(), null);
                }
                assertEquals(3, root.getRowCount());
                // Row 1's explicit nulls come back null, while the columns row 2 never set come
                // back as type defaults (0, "", [], PT0S). "héllo" keeps five characters but six
                // bytes, so VARCHAR truncation counts characters. The JSON bytes come back as
                // text.
                String[][] expected = {
                        {"1", "-8", "1600", "32", "1.5", "2.25", "123.40", "true", "abc", "héllo", "text", "{\"a\":1}", "[1, 2, 3]",
                                "19782", "1700000000", "1700000000123", "1700000000123456", "1700000000123456789",
                                "1700000000123456", "PT1M30.005S", "14", "[1,null,3]", "[{\"key\":\"k1\",\"value\":[1,2]},{\"key\":\"k2\"}]",
                                "{\"x\":7,\"ts\":1700000000123456789,\"tags\":[{\"key\":\"ab\",\"value\":1}]}"},
                        {"2", "null", "null", "null", "null", "null", "null", "null", "null", "null", "null", "null", "null", "null",
                                "null", "null", "null", "null", "null", "null", "null", "null", "null", "null"},
                        {"3", "0", "0", "33", "0.0", "0.0", "0.00", "false", "", "", "", "", "[]", "0", "0", "0", "0", "0", "0", "PT0S", "0",
                                "[]", "[]", "{\"x\":0,\"ts\":0,\"tags\":[]}"}};
                for (int r = 0; r < 3; r++) {
                    for (int i = 0; i < NAMES.length; i++) {
                        assertEquals(NAMES[i] + " of row " + r, expected[r][i], read(root.getVector(i), r));
                    }
                }
            }
        }
    }

    /**
     * A row without its key is refused before anything of it is kept, and a struct's map whose
     * later key is truncated counts each key and value once.
     */
    @Test
    public void refusedRowsLeaveTheBatchAndSizesAsTheyWere() throws Exception {
        ArrowTable table = table(true);
        ArrowRecordBatchWriter writer = new ArrowRecordBatchWriter(table, false, -1);
        try {
            // A DELETE without id is refused with IOException. The batch that follows holds only
            // the later INSERT, with bitmap {1, 0, 0}, so nothing of the refused row was kept.
            writer.write(new ArrowRow(table, IngestionV2.OperationType.DELETE, true, MemoryHolder.NOOP_MEMORY_HOLDER));
            fail();
        } catch (IOException e) {
            assertEquals("primary|sort|cluster|partition key [id] must set value in row.", e.getMessage());
        }
        ArrowRow row = new ArrowRow(table, IngestionV2.OperationType.INSERT, true, MemoryHolder.NOOP_MEMORY_HOLDER);
        row.setValue("id", 2L);
        writer.write(row);
        writer.finish();
        assertEquals(Collections.singletonList(IngestionV2.OperationType.INSERT), writer.getOperationTypes());
        assertArrayEquals(new byte[] {1, 0, 0}, writer.encodeIsSetBitMaps());
        writer.close();

        // Each struct map has keys "a" plus "ab" or "abc"; "abc" is cut to "ab" by the length-2
        // key, so both rows must report the same allocation size.
        int[] sizes = new int[2];
        for (int i = 0; i < 2; i++) {
            Map<String, Object> tags = new LinkedHashMap<>();
            tags.put("a", 1);
            tags.put(i == 0 ? "ab" : "abc", 2);
            Map<String, Object> struct = new LinkedHashMap<>();
            struct.put("tags", tags);
            ArrowRow mapRow = new ArrowRow(table, IngestionV2.OperationType.INSERT, true, MemoryHolder.NOOP_MEMORY_HOLDER);
            mapRow.setValue("st", struct);
            sizes[i] = mapRow.getRowAllocSize();
        }
        assertEquals(sizes[0], sizes[1]);
    }

    /** Without a zone, a vector of another unit than microseconds gets the value in its own unit. */
    @Test
    public void timestampWithoutZoneIsWrittenInTheVectorsUnit() {
        ArrowRow row = new ArrowRow(table(true), IngestionV2.OperationType.INSERT, true, MemoryHolder.NOOP_MEMORY_HOLDER);
        // The 123 ms fraction must reach the millisecond vector unchanged, not multiplied into
        // microseconds.
        row.setValue("ltz_ms", new Timestamp(1700000000123L));
        try (RootAllocator allocator = new RootAllocator(); TimeStampMilliVector vector = new TimeStampMilliVector("t", allocator)) {
            // A null zone is the case the method's comment covers.
            TimestampWriter writer = new TimestampWriter(vector, null);
            writer.write(row, Arrays.asList(NAMES).indexOf("ltz_ms"), true);
            writer.finish();
            assertEquals(1700000000123L, vector.get(0));
        }
    }

    @Test
    public void wrongValuesAndUnknownColumnsAreRefused() {
        ArrowRow row = new ArrowRow(table(true), IngestionV2.OperationType.INSERT, true, MemoryHolder.NOOP_MEMORY_HOLDER);
        try {
            // A string inside an INT32 array is refused with IllegalArgumentException before
            // anything is stored.
            row.setValue("arr", Arrays.asList(1, "2"));
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Value type does not match column type"));
        }
        try {
            row.setValue("nope", 1);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Column name isn't present in the table's schema", e.getMessage());
        }
    }

    @Test
    public void schemaChangeShowsInTheArrowSchemaAndPooledRowsFollowIt() {
        // Without a primary key, the table uses distribution and comes out as a CLUSTER table.
        ArrowTable table = table(false);
        assertEquals(Ingestion.IGSTableType.CLUSTER, table.getIgsTableType());
        // A pooled row starts with no table; resetRowMeta binds it to one, and the first setValue
        // comes after that.
        ArrowRow row = ArrowRow.buildReuseRow(true, new MemoryHolder.TrackMemoryHolder(SESSION));
        // a pooled row never used can be cleaned
        row.clean();
        row.resetRowMeta(table, IngestionV2.OperationType.INSERT);
        row.setValue("s", "before");
        // Adding a string column named extra puts it at index 24 (NAMES.length), with field id 25
        // in the Parquet field-id metadata.
        table.applySchemaChange("s", "t_pk", table,
                Collections.singletonList(new SchemaChange.AddColumn("extra", type(DataTypeCategory.STRING))));
        Field extra = table.getArrowSchema().getColumnByIndex(NAMES.length);
        assertEquals("extra", extra.getName());
        assertEquals(ArrowType.Utf8.INSTANCE, extra.getType());
        assertEquals(String.valueOf(NAMES.length + 1), extra.getMetadata().get("PARQUET:field_id"));
        // a pooled row that was not cleaned moves to the changed schema
        row.resetRowMeta(table, IngestionV2.OperationType.INSERT);
        row.setValue("extra", "after");
        assertEquals("after", row.getString(NAMES.length));
    }
}
