/*
 * Writes V1 streams through one local cluster shared by all tests and compares what its V1 worker
 * decoded. Each decoded row is rendered as its change type plus a column map, with byte arrays
 * shown as their contents. A full row fills every column by position from VALUES, and DECODED is
 * the expected decoding of it. Tests cover plain and key tables with every change type, releasing
 * a stream's tablets at the controller, and ROW_REQUEST_MODE retry resending only the failed row.
 */
package com.elveria.platform.client.api;

import com.elveria.platform.client.RegisterStatus;
import com.elveria.platform.operator.WriteOperation;
import com.elveria.platform.test.BaseIgsController;
import com.elveria.platform.test.BaseIgsWorker;
import com.elveria.platform.test.CZLocalCluster;
import com.elveria.platform.test.ServerName;

import cz.shade.scala.Tuple2;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * V1 streams against the local cluster; the rows are checked where the V1 worker decoded them. Tables
 * in the schema "types" have a column of each V1 type (MockStreamMeta.getAllTypesTableMeta).
 */
public class CZStreamTest {
    /**
     * An anonymous subclass that overrides nothing, so the cluster runs with its defaults.
     */
    private static final CZLocalCluster cluster = new CZLocalCluster() {
    };
    private static Client client;
    private static BaseIgsWorker worker;

    // id, int8, int16, int64, float32, float64, boolean, date, timestamp_ltz, string, varchar(3), binary, decimal 9/18/38
    private static final Object[] VALUES = {1, (byte) -8, (short) 16, 64L, 3.5f, -6.25, true, 19000, 1700000000123456L, "héllo",
            "abcdef", new byte[]{0, -1, 7}, new BigDecimal("1234567.89"), new BigDecimal("-1234567890123456.78"),
            new BigDecimal("12345678901234567890123456789012345.67")};
    /**
     * Expected decoding of VALUES: varchar(3) keeps abc of abcdef, binary prints as its bytes, and
     * each decimal keeps the scale it was given.
     */
    private static final String DECODED = "{id=1, int8=-8, int16=16, int64=64, float32=3.5, float64=-6.25, boolean=true, "
            + "date=19000, timestamp_ltz=1700000000123456, string=héllo, varchar=abc, binary=[0, -1, 7], decimal9=1234567.89, "
            + "decimal18=-1234567890123456.78, decimal38=12345678901234567890123456789012345.67}";

    @BeforeClass
    public static void start() throws IOException {
        cluster.start();
        client = cluster.getClient();
        worker = cluster.getService(ServerName.WORKER, BaseIgsWorker.class);
    }

    @AfterClass
    public static void stop() throws IOException {
        cluster.stop();
    }

    @Before
    public void cleanWorker() {
        worker.cleanStatus();
    }

    /**
     * Every stream in these tests is forced to the V1 protocol through this builder.
     */
    private static Options.Builder v1() {
        return Options.builder().withProtocolType(ProtocolType.V1);
    }

    /**
     * Takes alternating column names and values, so the array length must be even; a null value is
     * set explicitly and shows as null in the decoding.
     */
    private static Row row(Row row, Object... namesAndValues) {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            row.setValue((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return row;
    }

    /**
     * Sets columns by position, so VALUES must follow the column order of the types tables.
     */
    private static Row full(Row row) {
        for (int i = 0; i < VALUES.length; i++) {
            row.setValue(i, VALUES[i]);
        }
        return row;
    }

    private static List<String> recorded() {
        List<String> rows = new ArrayList<>();
        for (Tuple2<WriteOperation.ChangeType, Map<String, Object>> row : worker.getAllOperators()) {
            Map<String, Object> values = new LinkedHashMap<>(row._2);
            // Byte arrays are replaced by Arrays.toString so that their contents, not their
            // identity, appear in the string, e.g. [0, -1, 7].
            values.replaceAll((name, value) -> value instanceof byte[] ? Arrays.toString((byte[]) value) : value);
            rows.add(row._1 + " " + values);
        }
        return rows;
    }

    @Test
    public void plainAndKeyTablesWriteEveryTypeFlushAndClose() throws IOException {
        Stream stream = client.createStream("types", "plain", v1().build());
        // The insert-ignore row sets only id and three columns to null, and only those four
        // columns appear in its decoding.
        stream.apply(full(stream.createInsertRow()), row(stream.createInsertIgnoreRow(), "id", 2, "int64", null, "string", null, "binary", null));
        stream.flush();
        stream.close();
        assertEquals(Arrays.asList("INSERT " + DECODED, "INSERT_IGNORE {id=2, int64=null, string=null, binary=null}"), recorded());

        worker.cleanStatus();
        stream = client.createStream("types", "users_pk", v1().build());
        // users_pk keys on id alone.
        assertEquals(Collections.singleton("id"), stream.getTable().getSchema().getKeyIndexMap().keySet());
        stream.apply(full(stream.createInsertRow()), row(stream.createUpdateRow(), "id", 1, "string", "x", "binary", null),
                row(stream.createUpsertRow(), "id", 2, "float64", null, "decimal9", new BigDecimal("0.5")), row(stream.createDeleteRow(), "id", 1));
        stream.close();
        // decimal9 decodes 0.5 at scale two, as 0.50; rows are recorded in apply order, and with
        // no flush call, close sends them.
        assertEquals(Arrays.asList("INSERT " + DECODED, "UPDATE {id=1, string=x, binary=null}",
                "UPSERT {id=2, float64=null, decimal9=0.50}", "DELETE {id=1}"), recorded());
    }

    @Test
    public void releaseResourceDropsTheTablets() throws IOException {
        BaseIgsController controller = cluster.getService(ServerName.CONTROLLER, BaseIgsController.class);
        Stream stream = client.createStream("test", "plain", v1().build());
        // Creating the stream registers test.plain among the controller's tablet tables, and
        // releasing it removes that entry.
        assertTrue(controller.getTabletTables().contains("test.plain"));
        client.releaseResource(stream);
        assertFalse(controller.getTabletTables().contains("test.plain"));
        stream.close();
    }

    /**
     * The worker fails the second row; the retry rebuilds it from the request and sends only it.
     */
    @Test
    public void rowModeRetryResendsTheFailedRows() throws IOException {
        // The worker fails the row at index 1, which in this test is the full row.
        worker.setFailedRows(1);
        try (Stream stream = client.createStream("types", "plain", v1().withRequestFailedRetryMode(RetryMode.ROW_REQUEST_MODE)
                .withRequestFailedRetryStatus(RegisterStatus.RetryStatus.FAILED).withRequestFailedRetryInternalMs(10).build())) {
            stream.apply(row(stream.createInsertRow(), "id", 1), full(stream.createInsertRow()), row(stream.createInsertRow(), "id", 3));
            stream.flush();
        }
        // The order shows the retry: rows 1 and 3 land with the first request, and the full row
        // only with the resent one.
        assertEquals(Arrays.asList("INSERT {id=1}", "INSERT {id=3}", "INSERT " + DECODED), recorded());
    }
}
