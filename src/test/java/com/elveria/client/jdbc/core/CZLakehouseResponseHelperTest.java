/*
 * Drives CZLakehouseResponseHelper with submit-job responses printed as the server's JSON, all
 * built on one thirteen-column schema of scalar, temporal, interval and nested types. They share
 * the same two rows: row 0 with known values and row 1 all NULL. The rows are encoded inline as
 * Arrow IPC blocks, as escaped TEXT or as CSV, or written as files into an ObjectStoreStub store,
 * and check() holds every encoding to the same metadata, strings and typed values. Further cases
 * cover a failed job, 10,001 Arrow rows read with no row limit, and volume PUT and GET by
 * presigned URL.
 */
package com.elveria.client.jdbc.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cz.calvadex.ArrayTypeInfo;
import cz.calvadex.DataType;
import cz.calvadex.DataTypeCategory;
import cz.calvadex.DecimalTypeInfo;
import cz.calvadex.FieldSchema;
import cz.calvadex.FileSystem.FileSystemType;
import cz.calvadex.MapTypeInfo;
import cz.calvadex.StructTypeInfo;
import cz.calvadex.VolumeOuterClass.VolumeFileTransferOutcome;
import cz.calvadex.VolumeOuterClass.VolumeFileTransferRequest;
import cz.calvadex.VolumeOuterClass.VolumeFileTransferTicket;
import com.elveria.stubs.ObjectStoreStub;
import cz.calvadex.coordinator.CoordinatorServiceOuterClass.JobResultData;
import cz.calvadex.coordinator.CoordinatorServiceOuterClass.JobResultLocation;
import cz.calvadex.coordinator.CoordinatorServiceOuterClass.JobResultSet;
import cz.calvadex.coordinator.CoordinatorServiceOuterClass.JobResultSetMetadata;
import cz.calvadex.coordinator.CoordinatorServiceOuterClass.JobStatus;
import cz.calvadex.coordinator.CoordinatorServiceOuterClass.ResultFormat;
import cz.calvadex.coordinator.CoordinatorServiceOuterClass.SubmitJobResponse;
import com.elveria.client.jdbc.arrow.CZArrowResultSet;
import com.elveria.client.jdbc.arrow.CZInMemoryArrowResult;
import cz.shade.com.google.protobuf.ByteString;
import cz.shade.com.google.protobuf.util.JsonFormat;
import cz.shade.org.apache.arrow.memory.RootAllocator;
import cz.shade.org.apache.arrow.vector.BigIntVector;
import cz.shade.org.apache.arrow.vector.DateDayVector;
import cz.shade.org.apache.arrow.vector.DecimalVector;
import cz.shade.org.apache.arrow.vector.IntVector;
import cz.shade.org.apache.arrow.vector.IntervalMonthDayNanoVector;
import cz.shade.org.apache.arrow.vector.IntervalYearVector;
import cz.shade.org.apache.arrow.vector.TimeStampMicroTZVector;
import cz.shade.org.apache.arrow.vector.TimeStampMicroVector;
import cz.shade.org.apache.arrow.vector.VarBinaryVector;
import cz.shade.org.apache.arrow.vector.VarCharVector;
import cz.shade.org.apache.arrow.vector.VectorSchemaRoot;
import cz.shade.org.apache.arrow.vector.complex.ListVector;
import cz.shade.org.apache.arrow.vector.complex.MapVector;
import cz.shade.org.apache.arrow.vector.complex.StructVector;
import cz.shade.org.apache.arrow.vector.complex.impl.NullableStructWriter;
import cz.shade.org.apache.arrow.vector.complex.impl.UnionListWriter;
import cz.shade.org.apache.arrow.vector.complex.impl.UnionMapWriter;
import cz.shade.org.apache.arrow.vector.ipc.ArrowStreamWriter;
import cz.shade.org.apache.arrow.vector.types.DateUnit;
import cz.shade.org.apache.arrow.vector.types.IntervalUnit;
import cz.shade.org.apache.arrow.vector.types.TimeUnit;
import cz.shade.org.apache.arrow.vector.types.pojo.ArrowType;
import cz.shade.org.apache.arrow.vector.types.pojo.Field;
import cz.shade.org.apache.arrow.vector.types.pojo.FieldType;
import cz.shade.org.apache.arrow.vector.types.pojo.Schema;
import cz.shade.org.apache.commons.csv.CSVFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class CZLakehouseResponseHelperTest {
    /**
     * Both hold the same digits with microsecond precision. LTZ is an instant, and row 0's
     * expected ltz string is that instant shown in the JVM's default zone, while NTZ is a zoneless
     * time printed as it is.
     */
    private static final Instant LTZ = Instant.parse("2024-03-01T10:20:30.123456Z");
    private static final LocalDateTime NTZ = LocalDateTime.parse("2024-03-01T10:20:30.123456");
    /**
     * Column names in schema order; NAMES, ROW, the types in fields() and the Arrow schema in
     * arrowBlock are matched by index, so a new column has to be added to all four.
     */
    private static final String[] NAMES = {"i", "l", "d", "s", "b", "dt", "ltz", "ntz", "ym", "dtm", "arr", "m", "st"};
    // Row 0 as getString gives it; row 1 is all NULL.
    private static final String[] ROW = {"7", "1234567890123", "12.34", "a,b \"c\"\\\nd", "bin", "2024-02-29",
        LTZ.atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS")),
        "2024-03-01 10:20:30.123456", "1-2", "3 04:05:06.007000000", "[1,2,null]", "{\"k\":7}", "{\"a\":1,\"b\":\"x\"}"};

    /**
     * Every type is nullable, which row 1 and the isNullable assertion in check() rely on.
     */
    private static DataType type(DataTypeCategory category) {
        return DataType.newBuilder().setCategory(category).setNullable(true).build();
    }

    private static List<FieldSchema> fields() {
        // Members a INT32 and b STRING, which check() expects to be named
        // "struct<a:int,b:string>".
        StructTypeInfo struct = StructTypeInfo.newBuilder()
            .addFields(StructTypeInfo.Field.newBuilder().setName("a").setType(type(DataTypeCategory.INT32)))
            .addFields(StructTypeInfo.Field.newBuilder().setName("b").setType(type(DataTypeCategory.STRING))).build();
        // One DataType per name, in NAMES order. The decimal's precision 10 and scale 2 are what
        // check() reads back for column 3, and the map of STRING to INT32 is named
        // "map<string,int>".
        List<DataType> types = Arrays.asList(type(DataTypeCategory.INT32), type(DataTypeCategory.INT64),
            type(DataTypeCategory.DECIMAL).toBuilder().setDecimalTypeInfo(DecimalTypeInfo.newBuilder().setPrecision(10).setScale(2)).build(),
            type(DataTypeCategory.STRING), type(DataTypeCategory.BINARY), type(DataTypeCategory.DATE),
            type(DataTypeCategory.TIMESTAMP_LTZ), type(DataTypeCategory.TIMESTAMP_NTZ),
            type(DataTypeCategory.INTERVAL_YEAR_MONTH), type(DataTypeCategory.INTERVAL_DAY_TIME),
            type(DataTypeCategory.ARRAY).toBuilder().setArrayTypeInfo(ArrayTypeInfo.newBuilder().setElementType(type(DataTypeCategory.INT32))).build(),
            type(DataTypeCategory.MAP).toBuilder().setMapTypeInfo(MapTypeInfo.newBuilder()
                .setKeyType(type(DataTypeCategory.STRING)).setValueType(type(DataTypeCategory.INT32))).build(),
            type(DataTypeCategory.STRUCT).toBuilder().setStructTypeInfo(struct).build());
        List<FieldSchema> fields = new ArrayList<>();
        for (int i = 0; i < NAMES.length; i++) {
            fields.add(FieldSchema.newBuilder().setName(NAMES[i]).setType(types.get(i)).build());
        }
        return fields;
    }

    /** The response JSON as the server sends it. */
    private static String response(String state, ResultFormat format, List<ByteString> data) throws Exception {
        // JsonFormat turns the protobuf into the JSON text the helper parses; only a FAILED state
        // gets a message, the one failedJobRaisesItsMessage expects.
        return JsonFormat.printer().print(SubmitJobResponse.newBuilder()
            .setStatus(JobStatus.newBuilder().setJobId("2024030110203000").setState(state).setMessage(state.equals("FAILED") ? "table t not found" : ""))
            .setResultSet(JobResultSet.newBuilder()
                .setMetadata(JobResultSetMetadata.newBuilder().setFormat(format).addAllFields(fields()))
                .setData(JobResultData.newBuilder().addAllData(data))).build());
    }

    /** Row 0 and row 1 (nulls) in the TEXT format. */
    private static List<ByteString> textBlocks() {
        String[] nulls = new String[NAMES.length];
        // \N is the TEXT null marker, one per column of row 1.
        Arrays.fill(nulls, "\\N");
        // Backslash is escaped first so the backslashes added for commas and newlines are not
        // doubled: ROW[3], a,b "c" then a backslash, a newline and d, becomes a\,b "c"\\\nd. Row 0
        // ends in a newline while row 1, in its own block, has none.
        String text = Arrays.stream(ROW).map(v -> v.replace("\\", "\\\\").replace(",", "\\,").replace("\n", "\\n"))
            .collect(Collectors.joining(",")) + "\n";
        return Arrays.asList(ByteString.copyFromUtf8(text), ByteString.copyFromUtf8(String.join(",", nulls)));
    }

    /** One Arrow IPC stream, as the server writes it, holding row 0 (values) or row 1 (nulls). */
    private static ByteString arrowBlock(boolean values) throws Exception {
        ArrowType int32 = new ArrowType.Int(32, true);
        // Mirrors fields() in Arrow terms: a 128-bit decimal(10,2), ltz as microseconds in "UTC",
        // ntz as microseconds without a zone, the day-time interval as MONTH_DAY_NANO, and the map
        // as unsorted entries whose key is not nullable.
        Schema schema = new Schema(Arrays.asList(Field.nullable("i", int32), Field.nullable("l", new ArrowType.Int(64, true)),
            Field.nullable("d", new ArrowType.Decimal(10, 2, 128)), Field.nullable("s", ArrowType.Utf8.INSTANCE),
            Field.nullable("b", ArrowType.Binary.INSTANCE), Field.nullable("dt", new ArrowType.Date(DateUnit.DAY)),
            Field.nullable("ltz", new ArrowType.Timestamp(TimeUnit.MICROSECOND, "UTC")),
            Field.nullable("ntz", new ArrowType.Timestamp(TimeUnit.MICROSECOND, null)),
            Field.nullable("ym", new ArrowType.Interval(IntervalUnit.YEAR_MONTH)),
            Field.nullable("dtm", new ArrowType.Interval(IntervalUnit.MONTH_DAY_NANO)),
            new Field("arr", FieldType.nullable(ArrowType.List.INSTANCE), Arrays.asList(Field.nullable("element", int32))),
            new Field("m", FieldType.nullable(new ArrowType.Map(false)), Arrays.asList(new Field("entries",
                FieldType.notNullable(ArrowType.Struct.INSTANCE),
                Arrays.asList(Field.notNullable("key", ArrowType.Utf8.INSTANCE), Field.nullable("value", int32))))),
            new Field("st", FieldType.nullable(ArrowType.Struct.INSTANCE),
                Arrays.asList(Field.nullable("a", int32), Field.nullable("b", ArrowType.Utf8.INSTANCE)))));
        try (RootAllocator allocator = new RootAllocator(); VectorSchemaRoot root = VectorSchemaRoot.create(schema, allocator)) {
            // With values false nothing is set after allocateNew, and check() expects every column
            // of that row to read as NULL.
            root.allocateNew();
            // Row 0 only. ym is 14 months, shown as "1-2", and dtm is 0 months, 3 days and
            // 4*3600+5*60+6 = 14,706 s plus 7,000,000 ns. Both timestamps are microseconds since
            // the epoch, with ntz read at UTC.
            if (values) {
                ((IntVector) root.getVector(0)).set(0, 7);
                ((BigIntVector) root.getVector(1)).set(0, 1234567890123L);
                ((DecimalVector) root.getVector(2)).set(0, new BigDecimal("12.34"));
                ((VarCharVector) root.getVector(3)).set(0, ROW[3].getBytes(StandardCharsets.UTF_8));
                ((VarBinaryVector) root.getVector(4)).set(0, "bin".getBytes(StandardCharsets.UTF_8));
                ((DateDayVector) root.getVector(5)).set(0, (int) LocalDate.parse("2024-02-29").toEpochDay());
                ((TimeStampMicroTZVector) root.getVector(6)).set(0, LTZ.getEpochSecond() * 1_000_000 + LTZ.getNano() / 1000);
                ((TimeStampMicroVector) root.getVector(7)).set(0, NTZ.toEpochSecond(ZoneOffset.UTC) * 1_000_000 + NTZ.getNano() / 1000);
                ((IntervalYearVector) root.getVector(8)).set(0, 14);
                ((IntervalMonthDayNanoVector) root.getVector(9)).set(0, 0, 3, ((4 * 60 + 5) * 60 + 6) * 1_000_000_000L + 7_000_000);
                UnionListWriter list = ((ListVector) root.getVector(10)).getWriter();
                list.startList();
                list.integer().writeInt(1);
                list.integer().writeInt(2);
                // A null element inside the list, giving "[1,2,null]".
                list.writeNull();
                list.endList();
                UnionMapWriter map = ((MapVector) root.getVector(11)).getWriter();
                // One entry, k to 7, expected as {"k":7}.
                map.startMap();
                map.startEntry();
                map.key().varChar().writeVarChar("k");
                map.value().integer().writeInt(7);
                map.endEntry();
                map.endMap();
                NullableStructWriter struct = ((StructVector) root.getVector(12)).getWriter();
                // Struct a = 1, b = "x", expected as {"a":1,"b":"x"}.
                struct.start();
                struct.integer("a").writeInt(1);
                struct.varChar("b").writeVarChar("x");
                struct.end();
            }
            // One row either way, so each block is its own stream of one batch.
            root.setRowCount(1);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Closing the writer ends the stream, so each block is a complete IPC stream that can
            // be read alone.
            try (ArrowStreamWriter writer = new ArrowStreamWriter(root, null, out)) {
                writer.writeBatch();
            }
            return ByteString.copyFrom(out.toByteArray());
        }
    }

    /**
     * The expectation every encoding must meet: column metadata, row 0 through getString against
     * ROW and through typed getters, row 1 all NULL, then no further row.
     */
    private static void check(ResultSet rs) throws Exception {
        ResultSetMetaData md = rs.getMetaData();
        assertEquals(NAMES.length, md.getColumnCount());
        for (int i = 0; i < NAMES.length; i++) {
            assertEquals(NAMES[i], md.getColumnName(i + 1));
        }
        // Column 3 is decimal(10,2); its JDBC type, name, precision and scale all come from the
        // schema's DecimalTypeInfo.
        assertEquals("decimal", md.getColumnTypeName(3));
        assertEquals(Types.DECIMAL, md.getColumnType(3));
        assertEquals(10, md.getPrecision(3));
        assertEquals(2, md.getScale(3));
        // ltz maps to TIMESTAMP_WITH_TIMEZONE, ntz to plain TIMESTAMP.
        assertEquals(Types.TIMESTAMP_WITH_TIMEZONE, md.getColumnType(7));
        assertEquals(Types.TIMESTAMP, md.getColumnType(8));
        assertEquals("map<string,int>", md.getColumnTypeName(12));
        assertEquals("struct<a:int,b:string>", md.getColumnTypeName(13));
        // columnNullable for column 1, from the nullable types in fields().
        assertEquals(ResultSetMetaData.columnNullable, md.isNullable(1));

        assertTrue(rs.next());
        for (int i = 0; i < NAMES.length; i++) {
            // getString must equal ROW in every column, nested ones as JSON, so every encoding has
            // to render values alike.
            assertEquals(NAMES[i], ROW[i], rs.getString(i + 1));
            assertFalse(rs.wasNull());
        }
        // getObject on an INT32 column must return an Integer, compared here with 7 boxed.
        assertEquals(7, rs.getObject(1));
        assertEquals(1234567890123L, rs.getLong("l"));
        assertEquals(new BigDecimal("12.34"), rs.getBigDecimal(3));
        assertArrayEquals("bin".getBytes(StandardCharsets.UTF_8), rs.getBytes(5));
        assertEquals(Date.valueOf("2024-02-29"), rs.getDate(6));
        assertEquals(Timestamp.from(LTZ), rs.getTimestamp(7));
        // ntz's timestamp is its local time taken at UTC, not at the JVM's zone.
        assertEquals(Timestamp.from(NTZ.toInstant(ZoneOffset.UTC)), rs.getTimestamp(8));

        assertTrue(rs.next());
        for (int i = 0; i < NAMES.length; i++) {
            assertNull(NAMES[i], rs.getObject(i + 1));
            assertTrue(rs.wasNull());
        }
        // Exactly two rows.
        assertFalse(rs.next());
    }

    /**
     * Consumes the rest of the result set and returns how many rows were left.
     */
    private static int count(ResultSet rs) throws Exception {
        int rows = 0;
        while (rs.next()) {
            rows++;
        }
        return rows;
    }

    @Test
    public void inlineArrowTextAndCsvGiveTheSameRows() throws Exception {
        // Two Arrow blocks in the data list, one row each.
        String arrow = response("SUCCEED", ResultFormat.ARROW, Arrays.asList(arrowBlock(true), arrowBlock(false)));
        check(CZLakehouseResponseHelper.parseSubmitJobResponse(arrow));
        // With the extra arguments 1, true, true, only one of the two rows comes back.
        assertEquals(1, count(CZLakehouseResponseHelper.parseSubmitJobResponse(arrow, 1, true, true)));

        String[] nulls = new String[NAMES.length];
        Arrays.fill(nulls, "\\N");
        String textJson = response("SUCCEED", ResultFormat.TEXT, textBlocks());
        check(CZLakehouseResponseHelper.parseSubmitJobResponse(textJson));
        assertEquals(1, count(CZLakehouseResponseHelper.parseSubmitJobResponse(textJson, 1, true, true)));

        // Default quoting with \N as the null string: row 0's s value, holding commas, quotes, a
        // backslash and a newline, is quoted, and row 1 is all \N.
        CSVFormat csv = CSVFormat.DEFAULT.builder().setNullString("\\N").build();
        // Row 0 ends in CRLF, the default record separator; row 1, in its own block, has no
        // terminator.
        check(CZLakehouseResponseHelper.parseSubmitJobResponse(response("SUCCEED", ResultFormat.CSV, Arrays.asList(
            ByteString.copyFromUtf8(csv.format((Object[]) ROW) + "\r\n"), ByteString.copyFromUtf8(csv.format((Object[]) nulls))))));
    }

    @Test
    public void failedJobRaisesItsMessage() throws Exception {
        // A FAILED job with no data must throw, and the message is the job's status message
        // itself, unwrapped.
        try {
            CZLakehouseResponseHelper.parseSubmitJobResponse(response("FAILED", ResultFormat.ARROW, Collections.emptyList()));
            fail();
        } catch (Exception e) {
            assertEquals("table t not found", e.getMessage());
        }
    }

    /**
     * An Arrow result built without a row limit keeps every row; a column schema without its
     * nullable key is not nullable.
     */
    @Test
    public void arrowResultWithoutARowLimitKeepsEveryRow() throws Exception {
        // 10,001 values in a single batch of a single IPC stream.
        int rows = 10_001;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (RootAllocator allocator = new RootAllocator();
             VectorSchemaRoot root = VectorSchemaRoot.create(new Schema(Arrays.asList(Field.nullable("i", new ArrowType.Int(32, true)))), allocator);
             ArrowStreamWriter writer = new ArrowStreamWriter(root, null, out)) {
            IntVector vector = (IntVector) root.getVector(0);
            vector.allocateNew(rows);
            for (int i = 0; i < rows; i++) {
                vector.set(i, i);
            }
            root.setRowCount(rows);
            writer.writeBatch();
        }
        // JSON column metadata without a nullable key; 0 is ResultSetMetaData.columnNoNulls.
        CZColumnMetaData column = new CZColumnMetaData("{\"columnName\":\"i\",\"typeName\":\"int32\"}");
        assertEquals(0, column.isNullable());
        // No row limit is given here, so count() must see all 10,001 rows.
        ResultSet rs = CZArrowResultSet.fromIterator(Collections.singletonList(column),
            new CZInMemoryArrowResult(Collections.singletonList(out.toByteArray())));
        assertEquals(rows, count(rs));
    }

    /** The result as files in the store: by location with STS keys, or by presigned URL. */
    private static String fileResponse(ResultFormat format, String store, boolean presigned) throws Exception {
        // An OSS location at the store's address with STS credentials; two files per format, keyed
        // results/<FORMAT>-<i>.
        JobResultLocation.Builder location = JobResultLocation.newBuilder().setFileSystem(FileSystemType.OSS)
            .setOssEndpoint(store).setStsAkId("ak").setStsAkSecret("sk").setStsToken("token");
        for (int i = 0; i < 2; i++) {
            String key = "results/" + format + "-" + i;
            // With presigned URLs the location names a bucket, elsewhere, that holds nothing, so
            // rows can only arrive through the URLs; without them the files are read from bkt by
            // location.
            location.addLocation((presigned ? "oss://elsewhere/" : "oss://bkt/") + key);
            if (presigned) {
                location.addPresignedUrls(store + "/bkt/" + key + "?Signature=x");
            }
        }
        return JsonFormat.printer().print(SubmitJobResponse.newBuilder()
            .setStatus(JobStatus.newBuilder().setJobId("2024030110203001").setState("SUCCEED"))
            .setResultSet(JobResultSet.newBuilder()
                .setMetadata(JobResultSetMetadata.newBuilder().setFormat(format).addAllFields(fields()))
                .setLocation(location)).build());
    }

    @Test
    public void fileResultsAndVolumeTransfersGoThroughTheStore() throws Exception {
        // One store for the test: the volume PUT uploads the files that the file responses then
        // read back, and the GET downloads one of them.
        ObjectStoreStub store = ObjectStoreStub.start(0);
        File dir = Files.createTempDirectory("cz-results").toFile();
        try {
            // a volume PUT uploads local files by presigned URL; the result files are put that way
            List<String> puts = new ArrayList<>();
            List<String> urls = new ArrayList<>();
            List<ByteString> arrow = Arrays.asList(arrowBlock(true), arrowBlock(false));
            for (ResultFormat format : new ResultFormat[] {ResultFormat.ARROW, ResultFormat.TEXT}) {
                // Each file holds one encoded row, the same blocks the inline tests use.
                List<ByteString> blocks = format == ResultFormat.ARROW ? arrow : textBlocks();
                for (int i = 0; i < 2; i++) {
                    File local = new File(dir, format + "-" + i);
                    Files.write(local.toPath(), blocks.get(i).toByteArray());
                    puts.add(local.getPath());
                    // The URL for file i of each format points at results/<FORMAT>-<i> in bkt, the
                    // key fileResponse names.
                    urls.add(store.endpoint() + "/bkt/results/" + format + "-" + i + "?Signature=x");
                }
            }
            // One result row per local file; the lowercase "put" here and the uppercase "GET"
            // below are both accepted.
            ResultSet put = CZLakehouseResponseHelper.genVolumeResultSet(VolumeFileTransferOutcome.newBuilder()
                .setRequest(VolumeFileTransferRequest.newBuilder().setCommand("put").addAllLocalPaths(puts).setSubdirectory("results"))
                .setTicket(VolumeFileTransferTicket.newBuilder().addAllPresignedUrls(urls)).build());
            assertTrue(put.next());
            // Column 2 is the remote path, the subdirectory joined with the file name, and column
            // 5 is the outcome.
            assertEquals("results/ARROW-0", put.getString(2));
            assertEquals("SUCCEED", put.getString(5));
            // count() after the first next() sees the other three, so all four files were
            // reported.
            assertEquals(3, count(put));

            // Both encodings are read by location and by presigned URL.
            for (boolean presigned : new boolean[] {false, true}) {
                check(CZLakehouseResponseHelper.parseSubmitJobResponse(fileResponse(ResultFormat.ARROW, store.endpoint(), presigned)));
                check(CZLakehouseResponseHelper.parseSubmitJobResponse(fileResponse(ResultFormat.TEXT, store.endpoint(), presigned)));
            }

            // a volume GET downloads by presigned URL into a local folder
            File down = new File(dir, "down");
            down.mkdir();
            // A GET into a directory stores the file under the URL's last path segment, without
            // its query: TEXT-0.
            ResultSet get = CZLakehouseResponseHelper.genVolumeResultSet(VolumeFileTransferOutcome.newBuilder()
                .setRequest(VolumeFileTransferRequest.newBuilder().setCommand("GET").addLocalPaths(down.getPath()))
                .setTicket(VolumeFileTransferTicket.newBuilder().addPresignedUrls(urls.get(2))).build());
            assertTrue(get.next());
            assertEquals("SUCCEED", get.getString(5));
            assertArrayEquals(textBlocks().get(0).toByteArray(), Files.readAllBytes(new File(down, "TEXT-0").toPath()));
            // a file the store does not have fails the download
            try {
                // A missing key raises an IOException whose message names it.
                CZUtil.downloadFromPresignedUrl(JobResultLocation.newBuilder()
                    .addPresignedUrls(store.endpoint() + "/bkt/results/missing?Signature=x").build(), down.getPath() + "/");
                fail();
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("results/missing"));
            }
        } finally {
            // Stops the store even when an assertion fails.
            store.stop();
        }
    }
}
