/*
 * Tests that a Parquet RowAppender writes ArrowRow values of many column types to a file in the
 * object-store stub and to a local temporary folder, and that per-type byte limits reject
 * oversized values. table() builds an 18-column stream schema with field ids 1 to 18, partitioned
 * on field 13 (d), and row() makes an insert row with the non-null id preset. Each file is read
 * back with Iceberg's generic Parquet reader under the schema SchemaConverter derives, and
 * compared column by column with the expected read-back values.
 */
package com.elveria.platform.bulkload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elveria.cal.storage.ObjectStorageClients;
import com.elveria.platform.arrow.ArrowIGSTableMeta;
import com.elveria.platform.arrow.ArrowTable;
import com.elveria.platform.catalyst.memory.MemoryHolder;
import com.elveria.platform.client.api.ArrowRow;
import com.elveria.platform.client.api.Row;
import com.elveria.stubs.ObjectStoreStub;

import cz.calvadex.ArrayTypeInfo;
import cz.calvadex.DataType;
import cz.calvadex.DataTypeCategory;
import cz.calvadex.DecimalTypeInfo;
import cz.calvadex.MapTypeInfo;
import cz.calvadex.StructTypeInfo;
import cz.calvadex.TimestampInfo;
import cz.calvadex.TimestampUnit;
import cz.calvadex.VarCharTypeInfo;
import cz.calvadex.ingestion.v2.IngestionV2;
import cz.shade.org.apache.iceberg.Schema;
import cz.shade.org.apache.iceberg.cz.ElveRiaFileIO;
import cz.shade.org.apache.iceberg.data.GenericRecord;
import cz.shade.org.apache.iceberg.data.Record;
import cz.shade.org.apache.iceberg.data.parquet.GenericParquetReaders;
import cz.shade.org.apache.iceberg.io.CloseableIterable;
import cz.shade.org.apache.iceberg.io.FileIO;
import cz.shade.org.apache.iceberg.parquet.Parquet;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParquetRowAppenderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every column is nullable except id, which TYPES overrides to non-null.
     */
    private static DataType type(DataTypeCategory category) {
        return DataType.newBuilder().setCategory(category).setNullable(true).build();
    }

    /**
     * NAMES and TYPES are parallel: index i gets field id i + 1, so d (index 12) has id 13 and s
     * (index 9) has id 10.
     */
    private static final String[] NAMES = {"id", "i8", "i16", "i32", "f32", "f64", "dec", "b", "vc", "s", "j", "bin", "d",
            "ltz", "ntz", "arr", "m", "st"};

    private static final DataType[] TYPES = {
            type(DataTypeCategory.INT64).toBuilder().setNullable(false).build(),
            type(DataTypeCategory.INT8), type(DataTypeCategory.INT16), type(DataTypeCategory.INT32),
            type(DataTypeCategory.FLOAT32), type(DataTypeCategory.FLOAT64),
            type(DataTypeCategory.DECIMAL).toBuilder().setDecimalTypeInfo(DecimalTypeInfo.newBuilder().setPrecision(10).setScale(2)).build(),
            type(DataTypeCategory.BOOLEAN),
            type(DataTypeCategory.VARCHAR).toBuilder().setVarCharTypeInfo(VarCharTypeInfo.newBuilder().setLength(5)).build(),
            type(DataTypeCategory.STRING), type(DataTypeCategory.JSON), type(DataTypeCategory.BINARY), type(DataTypeCategory.DATE),
            type(DataTypeCategory.TIMESTAMP_LTZ).toBuilder().setTimestampInfo(TimestampInfo.newBuilder().setTsUnit(TimestampUnit.MICROSECONDS)).build(),
            type(DataTypeCategory.TIMESTAMP_NTZ).toBuilder().setTimestampInfo(TimestampInfo.newBuilder().setTsUnit(TimestampUnit.MICROSECONDS)).build(),
            type(DataTypeCategory.ARRAY).toBuilder().setArrayTypeInfo(ArrayTypeInfo.newBuilder().setElementType(type(DataTypeCategory.INT32))).build(),
            type(DataTypeCategory.MAP).toBuilder().setMapTypeInfo(MapTypeInfo.newBuilder().setKeyType(type(DataTypeCategory.STRING))
                    .setValueType(type(DataTypeCategory.INT64))).build(),
            type(DataTypeCategory.STRUCT).toBuilder().setStructTypeInfo(StructTypeInfo.newBuilder()
                    .addFields(StructTypeInfo.Field.newBuilder().setName("x").setType(type(DataTypeCategory.INT32)))
                    .addFields(StructTypeInfo.Field.newBuilder().setName("tags").setType(type(DataTypeCategory.ARRAY).toBuilder()
                            .setArrayTypeInfo(ArrayTypeInfo.newBuilder().setElementType(type(DataTypeCategory.STRING)))))).build()};

    /** The table as a bulk-load stream's metadata gives it: its stream schema, partitioned by d. */
    private static ArrowTable table() {
        IngestionV2.StreamSchema.Builder schema = IngestionV2.StreamSchema.newBuilder()
                .setPartitionSpec(IngestionV2.PartitionSpec.newBuilder().addSrcFieldIds(13));
        for (int i = 0; i < NAMES.length; i++) {
            schema.addDataFields(IngestionV2.DataField.newBuilder().setName(NAMES[i]).setType(TYPES[i].toBuilder().setFieldId(i + 1)));
        }
        return new ArrowTable(new ArrowIGSTableMeta(7, "s", "t", schema.build()));
    }

    private static ArrowRow row(ArrowTable table, Object... namesAndValues) {
        ArrowRow row = new ArrowRow(table, IngestionV2.OperationType.INSERT, true, MemoryHolder.NOOP_MEMORY_HOLDER);
        // id is set on every row because its type is not nullable; later name and value pairs
        // could overwrite it.
        row.setValue("id", 1L);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            row.setValue((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return row;
    }

    @Test
    public void rowsStagedAsParquetInTheStoreAndLocallyReadBack() throws Exception {
        ObjectStoreStub store = ObjectStoreStub.start(0);
        try {
            // The first FileIO reaches the store through its endpoint, the second is the
            // no-argument one used for the local path; locations is parallel to ios.
            FileIO[] ios = {new ElveRiaFileIO(ObjectStorageClients.create("oss", "ak", "sk", "token", store.endpoint(),
                    Collections.emptyMap()).get()), new ElveRiaFileIO()};
            String[] locations = {"oss://stage/bulk/f-000000.parquet", tmp.getRoot().toURI() + "local/f-000000.parquet"};
            for (int f = 0; f < 2; f++) {
                ArrowTable table = table();
                // The spec names the column D while the schema has d, yet both rows are expected
                // to read back with d set to 2024-05-01.
                Map<String, Object> partition = PartitionSpecUtils.parsePartitionSpec(table.getStreamSchema(), Optional.of("D='2024-05-01'"));
                // The first row sets every column; the second sets nothing beyond id, so only id
                // and the partition value should come back non-null.
                Row[] rows = {row(table, "i8", (byte) -8, "i16", (short) 1600, "i32", 32, "f32", 1.5f, "f64", 2.25d,
                        "dec", new BigDecimal("123.4"), "b", true, "vc", "héllo wörld", "s", "text", "j", "{\"a\":1}",
                        "bin", new byte[] {1, 2, 3}, "ltz", 1714558530123456L, "ntz", 1714558530123456L,
                        "arr", Arrays.asList(1, null, 3), "m", new HashMap<>(Map.of("k", 7L)),
                        "st", Map.of("x", 5, "tags", List.of("a"))), row(table)};
                // Partition values are filled in before appending, which is how the otherwise
                // empty second row gets its d.
                PartitionSpecUtils.fillPartitionValues(partition, rows);
                RowAppender appender = RowAppenderFactory.create(ios[f].newOutputFile(locations[f]), table,
                        FileFormatType.PARQUET, RowAppender.Options.builder().maxStringBytes(100).build());
                appender.append(rows);
                appender.close();
                assertEquals(2, appender.recordCount());
                // The appender's reported length must equal the length of the object it wrote.
                assertEquals(ios[f].newInputFile(locations[f]).getLength(), appender.length());

                Schema schema = SchemaConverter.convertToIcebergSchema(table.getStreamSchema());
                assertEquals(10, schema.findField("s").fieldId());
                // The struct expected for st is built as an Iceberg record of the converted struct
                // type, with fields x and tags.
                GenericRecord struct = GenericRecord.create(schema.findType("st").asStructType());
                struct.setField("x", 5);
                struct.setField("tags", List.of("a"));
                // The test equates the written micros 1714558530123456 with this time, read back
                // at UTC offset for ltz and as a plain LocalDateTime for ntz.
                LocalDateTime time = LocalDateTime.parse("2024-05-01T10:15:30.123456");
                LocalDate day = LocalDate.parse("2024-05-01");
                // Read-back forms differ from those written: byte and short come back as int,
                // 123.4 as 123.40 under scale 2, the 11-character varchar value as its first 5
                // characters, binary as a ByteBuffer and the map as an equal single-entry map.
                Object[][] expected = {
                        {1L, -8, 1600, 32, 1.5f, 2.25d, new BigDecimal("123.40"), true, "héllo", "text", "{\"a\":1}",
                                ByteBuffer.wrap(new byte[] {1, 2, 3}), day, time.atOffset(ZoneOffset.UTC), time,
                                Arrays.asList(1, null, 3), Collections.singletonMap("k", 7L), struct},
                        {1L, null, null, null, null, null, null, null, null, null, null, null, day, null, null, null, null, null}};
                List<Record> read = new ArrayList<>();
                try (CloseableIterable<Record> records = Parquet.read(ios[f].newInputFile(locations[f])).project(schema)
                        .createReaderFunc(fileSchema -> GenericParquetReaders.buildReader(schema, fileSchema)).build()) {
                    records.forEach(read::add);
                }
                assertEquals(2, read.size());
                for (int r = 0; r < 2; r++) {
                    for (int i = 0; i < NAMES.length; i++) {
                        assertEquals(locations[f] + " " + NAMES[i], expected[r][i], read.get(r).getField(NAMES[i]));
                    }
                }
                // Each FileIO is closed at the end of its own pass.
                ios[f].close();
            }
        } finally {
            // The store is stopped even when an assertion fails.
            store.stop();
        }
    }

    @Test
    public void valuesOverTheirByteLimitAreRefused() throws Exception {
        ArrowTable table = table();
        // Limits: strings 5 bytes, binary 3 bytes, JSON 7 bytes.
        RowAppender.Options options = RowAppender.Options.builder().maxStringBytes(5).maxBinaryBytes(3).maxJsonBytes(7).build();
        try (RowAppender appender = RowAppenderFactory.create(new ElveRiaFileIO().newOutputFile(tmp.getRoot() + "/limits.parquet"),
                table, FileFormatType.PARQUET, options)) {
            // Each value sits exactly at its limit ("hello" is 5 bytes, the JSON text 7), so the
            // limits allow equality.
            appender.append(row(table, "s", "hello", "bin", new byte[3], "j", "{\"a\":1}"));
            // limits count UTF-8 bytes: "héllo" is 5 characters but 6 bytes
            Object[][] over = {{"s", "héllo"}, {"vc", "héllo"}, {"bin", new byte[4]}, {"j", "{\"a\":12}"},
                    {"st", Map.of("x", 1, "tags", List.of("héllo"))}};
            // Varchar values and strings nested in a struct array are held to the same refusal;
            // the message must name the top-level column, such as st.
            for (Object[] value : over) {
                try {
                    appender.append(row(table, value));
                    fail(String.valueOf(value[0]));
                } catch (IllegalArgumentException e) {
                    assertTrue(e.getMessage(), e.getMessage().contains("column " + value[0] + " is "));
                }
            }
            // Refused rows are not counted: only the row at the limits is recorded.
            assertEquals(1, appender.recordCount());
        }
    }
}
