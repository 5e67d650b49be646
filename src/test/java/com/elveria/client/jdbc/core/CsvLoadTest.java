/*
 * Runs CSV loads from end to end against a local cluster started once for the class. Its
 * controller rewrites every stream and bulk-load response to the nine-column schema built by
 * columns, and a gateway is put in front of it. Each test writes CSV files into a temporary folder
 * and runs SET and COPY INTO statements through a client's JDBC connection. It then compares what
 * the workers recorded, or the Parquet files staged for a bulk load, with rows built by row. The
 * workers' static operatorMaps is cleared before every test, so workerRows only sees that test's
 * loads.
 */
package com.elveria.client.jdbc.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elveria.client.ElveRiaClient;
import com.elveria.platform.test.BaseIgsControllerV2;
import com.elveria.platform.test.BaseIgsWorkerV2;
import com.elveria.platform.test.CZLocalCluster;
import com.elveria.platform.test.ServerName;
import com.elveria.stubs.LakehouseGatewayStub;

import cz.calvadex.DataType;
import cz.calvadex.DataTypeCategory;
import cz.calvadex.DecimalTypeInfo;
import cz.calvadex.TimestampInfo;
import cz.calvadex.TimestampUnit;
import cz.calvadex.ingestion.Ingestion;
import cz.calvadex.ingestion.v2.IngestionV2;
import cz.shade.com.google.protobuf.AbstractMessage;
import cz.shade.io.grpc.BindableService;
import cz.shade.org.apache.iceberg.Schema;
import cz.shade.org.apache.iceberg.data.Record;
import cz.shade.org.apache.iceberg.data.parquet.GenericParquetReaders;
import cz.shade.org.apache.iceberg.io.CloseableIterable;
import cz.shade.org.apache.iceberg.parquet.Parquet;
import cz.shade.org.apache.iceberg.Files;
import cz.shade.scala.Tuple2;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CSV loads (set, then copy into, through a statement of ElveRiaClient's JDBC connection) and the
 * JDBC connection, against the local cluster and the lakehouse gateway stand-in. Every table of
 * the cluster's controller has the columns below; a table whose name holds "pk" has the key id and
 * is loaded through a realtime stream, any other through a bulk load staged as Parquet files.
 */
public class CsvLoadTest {
    /**
     * COLUMNS and TYPES are parallel arrays, and index i becomes field id i + 1. The last two
     * columns, p1 and p2, are not in HEADER and get their values only from the partition clause.
     */
    private static final String[] COLUMNS = {"id", "name", "flag", "amount", "day", "ts", "big", "p1", "p2"};
    /**
     * Must keep the same length and order as COLUMNS, because columns() reads both arrays by the
     * same index.
     */
    private static final DataTypeCategory[] TYPES = {DataTypeCategory.INT32, DataTypeCategory.STRING, DataTypeCategory.BOOLEAN,
            DataTypeCategory.DECIMAL, DataTypeCategory.DATE, DataTypeCategory.TIMESTAMP_LTZ, DataTypeCategory.INT64,
            DataTypeCategory.DATE, DataTypeCategory.INT32};
    /**
     * Covers the first seven columns only; every load turns on copy.csv.with.header, so this line
     * is skipped and never becomes a row.
     */
    private static final String HEADER = "id,name,flag,amount,day,ts,big";

    /**
     * The null p1 comes first in the spec's map order: p2 must still be read with its own type.
     */
    private static final String PARTITIONS = " partition(p1=\\N, p2=5)";

    /**
     * Shared by every test; start creates it before the gateway, and stop shuts it down after the
     * gateway.
     */
    private static Cluster cluster;
    /**
     * Built with port 0, and url asks it for the port it actually listens on.
     */
    private static LakehouseGatewayStub gateway;

    /**
     * Lives for one whole test, so a file written early in a test, such as wide.csv, can be loaded
     * again later in the same test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Keeps every other setting of the incoming schema and swaps only its data fields, so a key or
     * distribution spec sent by the controller survives. Only id (i == 0) is non-nullable. The
     * decimal gets precision 10 and scale 2, which is why "7" is expected back as 7.00, and the
     * timestamp is stored in microseconds.
     */
    private static IngestionV2.StreamSchema columns(IngestionV2.StreamSchema schema) {
        IngestionV2.StreamSchema.Builder builder = schema.toBuilder().clearDataFields();
        for (int i = 0; i < COLUMNS.length; i++) {
            DataType.Builder type = DataType.newBuilder().setCategory(TYPES[i]).setNullable(i > 0).setFieldId(i + 1);
            if (TYPES[i] == DataTypeCategory.DECIMAL) {
                type.setDecimalTypeInfo(DecimalTypeInfo.newBuilder().setPrecision(10).setScale(2));
            } else if (TYPES[i] == DataTypeCategory.TIMESTAMP_LTZ) {
                type.setTimestampInfo(TimestampInfo.newBuilder().setTsUnit(TimestampUnit.MICROSECONDS));
            }
            builder.addDataFields(IngestionV2.DataField.newBuilder().setName(COLUMNS[i]).setType(type));
        }
        return builder.build();
    }

    /**
     * The local cluster, its controller handing out the columns above for every table.
     */
    static class Cluster extends CZLocalCluster {
        /**
         * Worker addresses come from the cluster's host/port cache, passed through a raw List
         * cast; the override below only touches the two stream-creation responses.
         */
        final BaseIgsControllerV2 controller = new BaseIgsControllerV2(() -> (List) getHostPortTupleWithCache(ServerName.WORKER)) {
            @Override
            @SuppressWarnings("unchecked")
            public <T extends AbstractMessage> T buildGatewayRpcCallResponse(Ingestion.MethodEnum method, String request) {
                T response = super.buildGatewayRpcCallResponse(method, request);
                if (response instanceof IngestionV2.CreateOrGetStreamResponse) {
                    IngestionV2.CreateOrGetStreamResponse stream = (IngestionV2.CreateOrGetStreamResponse) response;
                    // Rebuilds the realtime stream response with its schema replaced by columns().
                    return (T) stream.toBuilder().setDataSchema(columns(stream.getDataSchema())).build();
                }
                if (response instanceof IngestionV2.CreateBulkLoadStreamResponse) {
                    IngestionV2.CreateBulkLoadStreamResponse bulkLoad = (IngestionV2.CreateBulkLoadStreamResponse) response;
                    // For a bulk load, the schema sits inside the response's info, so the info is
                    // rebuilt as well.
                    return (T) bulkLoad.toBuilder().setInfo(bulkLoad.getInfo().toBuilder()
                            .setStreamSchema(columns(bulkLoad.getInfo().getStreamSchema()))).build();
                }
                // Any other response passes through unchanged.
                return response;
            }
        };

        @Override
        public List<BindableService> getControllerServices() {
            // Gives the controller the cluster's server token each time the services are asked
            // for.
            controller.setServerToken(getServerToken());
            return Collections.singletonList(controller);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        cluster = new Cluster();
        cluster.start();
        // The gateway is handed the same controller object that the cluster serves.
        gateway = new LakehouseGatewayStub(0, cluster.controller);
    }

    @AfterClass
    public static void stop() throws Exception {
        gateway.close();
        cluster.stop();
    }

    @Before
    public void clear() {
        // operatorMaps is static, so without this, rows from an earlier test would show up in
        // workerRows.
        BaseIgsWorkerV2.operatorMaps.clear();
    }

    /**
     * Through the gateway, or in the direct mode straight to the cluster's controller.
     */
    private static String url(boolean direct) {
        // Without direct mode, requests go to the gateway's port. Direct mode appends
        // access_mode=direct and names localhost:10186 as the ingestion master.
        return "jdbc:elveria://1.localhost:" + gateway.getPort() + "/default?schema=public&username=1001&password=pw"
                + "&use_http=true&vcluster=default" + (direct ? "&access_mode=direct&igs_master_address=localhost&igs_master_port=10186" : "");
    }

    private File csv(String name, String... lines) throws Exception {
        // The name may hold a subfolder, as in "csvs/a.csv", and that folder must already exist.
        File file = new File(tmp.getRoot(), name);
        // Files.write puts a line separator after each line, the last one included.
        java.nio.file.Files.write(file.toPath(), Arrays.asList(lines));
        return file;
    }

    /**
     * Sets the header option and the settings given, then copies the location into the table.
     */
    private static void load(boolean direct, File location, String table, String partition, String... settings) throws SQLException {
        // A new client for each load, closed in finally, so a load that throws still releases its
        // connection.
        ElveRiaClient client = ElveRiaClient.newBuilder().url(url(direct)).username("1001").password("pw").build();
        try {
            Statement statement = client.getJdbcConnection().createStatement();
            statement.executeQuery("SET copy.csv.with.header = true;");
            for (String setting : settings) {
                // Each setting gets a "set " prefix; for example,
                // "copy.csv.ignore.malformed.record=1" becomes "set
                // copy.csv.ignore.malformed.record=1".
                statement.executeQuery("set " + setting);
            }
            // For example: "Copy Into pk_csv partition(p1=\N, p2=5) From Local '<tmp>/rows.csv'".
            // The location may be a single file or a folder.
            statement.executeQuery("Copy Into " + table + partition + " From Local '" + location.getPath() + "'");
        } finally {
            client.close();
        }
    }

    /**
     * The rows the workers hold, ordered by id, each as [operation, values...].
     */
    private static List<String> workerRows() {
        // Keyed by the first value, id, so the TreeMap returns rows sorted by id; a later
        // operation on the same id replaces the earlier one.
        Map<Object, String> rows = new TreeMap<>();
        for (Tuple2<IngestionV2.OperationType, List<Object>> op : new BaseIgsWorkerV2().getAllOperators()) {
            // For example: "UPSERT [1, alice, true, 12.50, 19844, ...]".
            rows.put(op._2.get(0), op._1 + " " + op._2);
        }
        return new ArrayList<>(rows.values());
    }

    /**
     * A row as the workers (Arrow values) or the staged Parquet file (Iceberg values) hold it, with
     * the partition values p1 null and p2 5.
     */
    private static String row(boolean parquet, int id, String name, boolean flag, String amount, String day, String ts, long big) {
        LocalDate date = LocalDate.parse(day);
        Timestamp time = Timestamp.valueOf(ts);
        // For the workers, the day becomes its epoch day (2024-05-01 → 19844) and the timestamp
        // becomes microseconds as getTime() × 1000, so the .123 of row 1 ends in 123000. For
        // Parquet, they stay a LocalDate and a UTC OffsetDateTime. Timestamp.valueOf reads the
        // text in the JVM's zone on both sides.
        return Arrays.asList(id, name, flag, new BigDecimal(amount), parquet ? date : (int) date.toEpochDay(),
                parquet ? time.toInstant().atOffset(ZoneOffset.UTC) : time.getTime() * 1000, big, null, 5).toString();
    }

    /**
     * ROWS[i] holds id i for i from 1 to 4, so ROWS[1] is alice and ROWS[4] is dave. Row 2 has a
     * quoted field that contains a comma, and row 3 has \N for a null name and 0/1 for booleans.
     */
    private static final String[] ROWS = {HEADER,
            "1,alice,true,12.50,2024-05-01,2024-05-01 10:15:30.123,9000000000",
            "2,\"b, c\",false,-3.25,2024-02-29,2024-02-29 23:59:59,-1",
            "3,\\N,0,0.5,1999-12-31,1999-12-31 00:00:00,0",
            "4,dave,1,7,2000-01-01,2000-01-01 12:00:00,42"};

    /**
     * These are the values the CSV text must turn into: \N → null, 0 → false, 1 → true, 0.5 → 0.50
     * and 7 → 7.00 at scale 2. The prefix is "UPSERT " for the workers and empty for Parquet.
     */
    private static List<String> expected(boolean parquet, String prefix) {
        return Arrays.asList(prefix + row(parquet, 1, "alice", true, "12.50", "2024-05-01", "2024-05-01 10:15:30.123", 9000000000L),
                prefix + row(parquet, 2, "b, c", false, "-3.25", "2024-02-29", "2024-02-29 23:59:59", -1),
                prefix + row(parquet, 3, null, false, "0.50", "1999-12-31", "1999-12-31 00:00:00", 0),
                prefix + row(parquet, 4, "dave", true, "7.00", "2000-01-01", "2000-01-01 12:00:00", 42));
    }

    @Test
    public void csvFileLoadsIntoKeyAndPlainTables() throws Exception {
        File file = csv("rows.csv", ROWS);
        // The table name holds "pk", so every row reaches the workers as an UPSERT.
        load(false, file, "pk_csv", PARTITIONS);
        assertEquals(expected(false, "UPSERT "), workerRows());

        // Emptied first so that Parquet files left from an earlier run do not add rows to the
        // comparison.
        File staging = new File(System.getProperty("java.io.tmpdir"), "elveria-bulkload/public/csv_plain");
        for (File f : staging.exists() ? staging.listFiles() : new File[0]) {
            assertTrue(f.delete());
        }
        load(false, file, "csv_plain", PARTITIONS);
        // convertToIcebergSchema is called by reflection, as a static method (invoke with null).
        // It gets the same columns() schema, so the projection matches what was staged.
        Method convert = Class.forName("com.elveria.platform.bulkload.SchemaConverter")
                .getDeclaredMethod("convertToIcebergSchema", IngestionV2.StreamSchema.class);
        convert.setAccessible(true);
        Schema schema = (Schema) convert.invoke(null, columns(IngestionV2.StreamSchema.getDefaultInstance()));
        List<String> staged = new ArrayList<>();
        for (File f : staging.listFiles((dir, name) -> name.endsWith(".parquet"))) {
            try (CloseableIterable<Record> records = Parquet.read(Files.localInput(f)).project(schema)
                    .createReaderFunc(fileSchema -> GenericParquetReaders.buildReader(schema, fileSchema)).build()) {
                for (Record r : records) {
                    // Each record becomes a list in COLUMNS order, which gives the same form as
                    // row(true, ...).
                    staged.add(Arrays.stream(COLUMNS).map(r::getField).collect(Collectors.toList()).toString());
                }
            }
        }
        // Neither listFiles nor the order of rows across files is fixed. Sorting the strings
        // orders them by id here because every id is a single digit right after "[".
        Collections.sort(staged);
        assertEquals(expected(true, ""), staged);
    }

    @Test
    public void folderOfTwoCsvFilesLoadsBoth() throws Exception {
        File folder = tmp.newFolder("csvs");
        csv("csvs/a.csv", ROWS[0], ROWS[1]);
        csv("csvs/b.csv", ROWS[0], ROWS[4]);
        // Each file carries its own header, and each header is skipped, so exactly two data rows
        // arrive. This load uses direct mode.
        load(true, folder, "pk_folder", PARTITIONS);
        List<String> rows = workerRows();
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("UPSERT [1, alice, true, 12.50, "));
        assertTrue(rows.get(1), rows.get(1).startsWith("UPSERT [4, dave, true, 7.00, "));
    }

    @Test
    public void rowsOfTheWrongWidthAreReported() throws Exception {
        // too few fields: written with the missing columns unset, which the stream refuses
        try {
            // There is no partition clause, so only id, name and flag are set. The error names the
            // file and record 1, the first record after the header.
            load(true, csv("short.csv", HEADER, "5,eve,true"), "pk_short", "");
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("short.csv:1, invalid record found: Insert/Upsert row must set all columns"));
        }
        // wider than the table: skipped as malformed, and none is tolerated
        try {
            // ROWS[1] with three extra fields has 10 fields, against 7 in the header. With no
            // tolerance setting, even one malformed record fails the load.
            load(true, csv("wide.csv", HEADER, ROWS[1] + ",x,y,z", ROWS[4]), "pk_wide", "");
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("too many malformed records 1"));
        }
        // a number out of its column's range, or text that is no number, is refused
        for (String bad : new String[] {"3000000000,x,true,1,2024-01-01,2024-01-01 00:00:00,1",
                "6,x,true,abc,2024-01-01,2024-01-01 00:00:00,1"}) {
            try {
                load(true, csv("bad.csv", HEADER, bad), "pk_bad", PARTITIONS);
                fail();
            } catch (SQLException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("bad.csv:1, invalid record found")
                        && !e.getMessage().contains("must set all columns"));
            }
        }
        // None of the refused loads left any row with the workers.
        assertEquals(Collections.emptyList(), workerRows());
        // one malformed record tolerated: the row after it is loaded
        load(true, new File(tmp.getRoot(), "wide.csv"), "pk_wide", PARTITIONS, "copy.csv.ignore.malformed.record=1");
        List<String> rows = workerRows();
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("UPSERT [4, dave, true, 7.00, "));
    }

    @Test
    public void descExtendedThroughTheClientsJdbcConnection() throws Exception {
        // The client is built from the ingestion URL derived from the gateway URL, with vcluster
        // set explicitly.
        CZConnectContext context = CZConnectContext.parse(url(false), null);
        ElveRiaClient client = ElveRiaClient.newBuilder().url(context.getIgsUrl()).username("1001").password("pw")
                .vcluster("default").build();
        try {
            ResultSet rs = client.getJdbcConnection().createStatement().executeQuery("desc extended public.pk_csv");
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getString(1) + " " + rs.getString(2));
            }
            // Types are shown in SQL names (INT32 as int, INT64 as bigint), and the table's key
            // comes last as a tenth row.
            assertEquals(Arrays.asList("id int", "name string", "flag boolean", "amount decimal", "day date",
                    "ts timestamp_ltz", "big bigint", "p1 date", "p2 int", "primary_key (id)"), rows);
            Statement statement = client.getJdbcConnection().createStatement();
            // Caps the same ten-row result at two rows.
            statement.setMaxRows(2);
            rs = statement.executeQuery("desc extended public.pk_csv");
            assertTrue(rs.next() && rs.next() && !rs.next());
            try {
                // This connection accepts only describe statements; a select is refused with its
                // text in the message.
                client.getJdbcConnection().createStatement().executeQuery("select 1");
                fail();
            } catch (SQLException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("unsupported statement: select 1"));
            }
        } finally {
            client.close();
            // Closed twice; the test fails if the second close throws.
            client.close();
        }
    }
}
