/*
 * Tests that rows written through a bulk-load stream are staged as Parquet files in an
 * object-store stub and committed, and that a stream can be reattached by id from a second client
 * and then cancelled. Setup starts the store, sets its endpoint and a 100-row file limit as system
 * properties keyed by MockBulkLoadStream constants, and only then starts the cluster; teardown
 * undoes these steps. values() builds one row's nine column values in a written form and a
 * read-back form, so one index drives both writing and checking.
 */
package com.elveria.platform.bulkload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elveria.cal.storage.ObjectStorageClients;
import com.elveria.platform.arrow.ArrowTable;
import com.elveria.platform.client.api.BulkLoadCommitOptions;
import com.elveria.platform.client.api.BulkLoadOptions;
import com.elveria.platform.client.api.BulkLoadState;
import com.elveria.platform.client.api.BulkLoadStream;
import com.elveria.platform.client.api.BulkLoadWriter;
import com.elveria.platform.client.api.Client;
import com.elveria.platform.client.api.Row;
import com.elveria.platform.test.BaseIgsControllerV2;
import com.elveria.platform.test.CZLocalCluster;
import com.elveria.platform.test.CZTestBase;
import com.elveria.platform.test.MockBulkLoadStream;
import com.elveria.platform.test.ServerName;
import com.elveria.stubs.ObjectStoreStub;

import cz.shade.org.apache.iceberg.Schema;
import cz.shade.org.apache.iceberg.cz.ElveRiaFileIO;
import cz.shade.org.apache.iceberg.data.Record;
import cz.shade.org.apache.iceberg.data.parquet.GenericParquetReaders;
import cz.shade.org.apache.iceberg.io.CloseableIterable;
import cz.shade.org.apache.iceberg.io.FileIO;
import cz.shade.org.apache.iceberg.io.InputFile;
import cz.shade.org.apache.iceberg.parquet.Parquet;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Bulk loads through the client against the local cluster, staging into the object-store stand-in.
 */
public class BulkLoadStreamTest {
    private final CZLocalCluster cluster = new CZLocalCluster() {
    };
    private ObjectStoreStub store;

    @Before
    public void start() throws IOException {
        store = ObjectStoreStub.start(0);
        System.setProperty(MockBulkLoadStream.STAGING_ENDPOINT, store.endpoint());
        // This limit makes the 250 rows of the first test land as files of 100, 100 and 50 rows.
        System.setProperty(MockBulkLoadStream.MAX_ROWS_PER_FILE, "100");
        cluster.start();
    }

    @After
    public void stop() throws IOException {
        // The cluster is stopped before the properties are cleared and the store it stages into is
        // stopped.
        cluster.stop();
        System.clearProperty(MockBulkLoadStream.STAGING_ENDPOINT);
        System.clearProperty(MockBulkLoadStream.MAX_ROWS_PER_FILE);
        store.stop();
    }

    /** Row i as written (read = false) or as the Parquet reader gives it back. */
    private static Object[] values(int i, boolean read) {
        // Worked example for i = 7: 7L, 7, 1.75, BigDecimal 0.07 (unscaled 7, scale 2), false,
        // null (every multiple of 7 has a null string), then epoch day 19007, base micros plus 7,
        // and the single byte 7. When read is true, the day becomes a LocalDate, the micros become
        // a UTC OffsetDateTime and the bytes a ByteBuffer, matching what the generic Parquet
        // reader returns.
        long micros = 1714558530123456L + i;
        return new Object[] {(long) i, i, i / 4.0, BigDecimal.valueOf(i, 2), i % 2 == 0, i % 7 == 0 ? null : "row " + i,
                read ? LocalDate.ofEpochDay(19000 + i) : 19000 + i,
                read ? Instant.EPOCH.plus(micros, ChronoUnit.MICROS).atOffset(ZoneOffset.UTC) : micros,
                read ? ByteBuffer.wrap(new byte[] {(byte) i}) : new byte[] {(byte) i}};
    }

    private static void write(BulkLoadWriter writer, int i) throws IOException {
        Row row = writer.createRow();
        Object[] values = values(i, false);
        for (int c = 0; c < values.length; c++) {
            // Columns are set by position, so the order in values() must match the table's column
            // order.
            row.setValue(c, values[c]);
        }
        writer.write(row);
    }

    @Test
    public void rowsStagedInFilesOfTheRowLimitAndCommitted() throws Exception {
        BulkLoadStream stream = cluster.getClient().createBulkLoadStream("types", "t", BulkLoadOptions.newBuilder().build());
        BulkLoadWriter writer = stream.openWriter(0);
        for (int i = 0; i < 250; i++) {
            write(writer, i);
        }
        writer.close();
        // A write after close must fail with IOException; nothing else counts as the expected
        // outcome.
        try {
            write(writer, 250);
            fail("wrote to a closed writer");
        } catch (IOException expected) {
        }
        stream.commit(BulkLoadCommitOptions.newBuilder().withVc("vc").build());
        assertEquals(BulkLoadState.COMMIT_SUCCESS, stream.getStreamState());

        // Controller-side map from each staged file path to its recorded length for this stream.
        Map<String, Long> files = cluster.getService(ServerName.CONTROLLER, BaseIgsControllerV2.class)
                .getBulkLoadFiles(stream.getStreamId());
        Schema schema = SchemaConverter.convertToIcebergSchema(((ArrowTable) stream.getTable()).getStreamSchema());
        List<Integer> counts = new ArrayList<>();
        // i runs across all files, so the check relies on the map yielding files in the order
        // their rows were written.
        int i = 0;
        try (FileIO io = new ElveRiaFileIO(ObjectStorageClients.create("oss", "ak", "sk", "token", store.endpoint(),
                Collections.emptyMap()).get())) {
            for (Map.Entry<String, Long> file : files.entrySet()) {
                // Each staged path must sit under the schema and table prefix given when the
                // stream was created.
                assertTrue(file.getKey(), file.getKey().startsWith("oss://elveria-staging/types/t/"));
                InputFile in = io.newInputFile(file.getKey());
                // The recorded length must equal the object's actual length in the store.
                assertEquals(file.getValue().longValue(), in.getLength());
                int first = i;
                try (CloseableIterable<Record> records = Parquet.read(in).project(schema)
                        .createReaderFunc(fileSchema -> GenericParquetReaders.buildReader(schema, fileSchema)).build()) {
                    for (Record record : records) {
                        Object[] expected = values(i++, true);
                        for (int c = 0; c < expected.length; c++) {
                            assertEquals(file.getKey() + " " + c, expected[c], record.get(c));
                        }
                    }
                }
                // Rows read from this file alone, collected to check the per-file split.
                counts.add(i - first);
            }
        }
        assertEquals(Arrays.asList(100, 100, 50), counts);
    }

    @Test
    public void streamReattachedByIdFromANewClientThenCancelled() throws Exception {
        // Only the id is kept, so the stream is later reached solely through the second client.
        String id = cluster.getClient().createBulkLoadStream("types", "other", BulkLoadOptions.newBuilder().build()).getStreamId();
        try (Client client = Client.getBuilder().crlAddr(cluster.getControllerTuple().getHost(), cluster.getControllerTuple().getPort())
                .instanceId(CZTestBase.INSTANCE_ID).workspace(CZTestBase.WORKSPACE).build()) {
            BulkLoadStream stream = client.getBulkLoadStream("types", "other", id);
            // After one row and close, one file is listed for the stream while its state is still
            // CREATED, since nothing commits it.
            BulkLoadWriter writer = stream.openWriter(1);
            write(writer, 1);
            writer.close();
            assertEquals(1, cluster.getService(ServerName.CONTROLLER, BaseIgsControllerV2.class).getBulkLoadFiles(id).size());
            assertEquals(BulkLoadState.CREATED, client.getBulkLoadStreamMetaData("types", "other", id).getState());

            stream.cancel();
            assertEquals(BulkLoadState.CANCELLED, client.getBulkLoadStreamMetaData("types", "other", id).getState());
            try {
                // A freshly fetched handle is used, so the refusal comes from the stream's stored
                // CANCELLED state and not from the cancelled handle.
                client.getBulkLoadStream("types", "other", id).openWriter(2);
                fail("opened a writer on a cancelled stream");
            } catch (IllegalArgumentException e) {
                assertEquals("Failed to create BulkLoadWriter due to invalid state: CANCELLED", e.getMessage());
            }
        }
    }
}
