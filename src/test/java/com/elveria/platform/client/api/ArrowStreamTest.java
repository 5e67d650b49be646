/*
 * Runs V2 streams through one local cluster shared by every test and reads back what its V2 worker
 * recorded. That worker wraps its mutate stream so a counter can make it refuse requests. Each
 * test clears the worker, writes through the client, and compares the recorded rows, rendered as
 * operation type plus values, with an expected list. Tests cover both auto-flush modes, a key
 * table and its server token, decoding a multi-batch Arrow payload directly, a batch failing in
 * the writer, reconnecting after STREAM_UNAVAILABLE, and a stream released before use.
 */
package com.elveria.platform.client.api;

import com.elveria.platform.test.BaseIgsControllerV2;
import com.elveria.platform.test.BaseIgsWorker;
import com.elveria.platform.test.BaseIgsWorkerV2;
import com.elveria.platform.test.CZLocalCluster;
import com.elveria.platform.test.ServerName;
import com.elveria.platform.test.ServerToken;

import cz.calvadex.ingestion.v2.IngestionV2;
import cz.calvadex.ingestion.v2.IngestionV2.Code;
import cz.calvadex.ingestion.v2.IngestionV2.MutateRequest;
import cz.calvadex.ingestion.v2.IngestionV2.MutateResponse;
import cz.calvadex.ingestion.v2.IngestionV2.ResponseStatus;
import cz.shade.com.google.protobuf.ByteString;
import cz.shade.io.grpc.BindableService;
import cz.shade.io.grpc.stub.StreamObserver;
import cz.shade.org.apache.arrow.memory.RootAllocator;
import cz.shade.org.apache.arrow.vector.IntVector;
import cz.shade.org.apache.arrow.vector.VectorSchemaRoot;
import cz.shade.org.apache.arrow.vector.ipc.ArrowStreamWriter;
import cz.shade.org.apache.arrow.vector.types.pojo.ArrowType;
import cz.shade.org.apache.arrow.vector.types.pojo.Field;
import cz.shade.org.apache.arrow.vector.types.pojo.Schema;
import cz.shade.scala.Tuple2;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * V2 streams against the local cluster; the rows are checked where the worker recorded them.
 */
public class ArrowStreamTest {
    /**
     * Static, so one cluster, client and worker serve all tests; what the worker records between
     * tests is cleared by cleanWorker.
     */
    private static final Cluster cluster = new Cluster();
    private static Client client;
    private static BaseIgsWorkerV2 worker;

    /**
     * Its workers answer the first "unavailable" requests STREAM_UNAVAILABLE without recording them.
     */
    static class Cluster extends CZLocalCluster {
        /**
         * Read by the wrapped worker's observers; tests set it to the number of requests to
         * refuse.
         */
        final AtomicInteger unavailable = new AtomicInteger();

        /**
         * Exposes the cluster's protected token so a test can hand it back to the controller.
         */
        ServerToken serverToken() {
            return getServerToken();
        }

        @Override
        public List<BindableService> getWorkerServices() {
            BaseIgsWorkerV2 worker = new BaseIgsWorkerV2() {
                @Override
                public StreamObserver<MutateRequest> mutate(StreamObserver<MutateResponse> responses) {
                    StreamObserver<MutateRequest> requests = super.mutate(responses);
                    return new StreamObserver<MutateRequest>() {
                        @Override
                        public void onNext(MutateRequest request) {
                            // getAndDecrement keeps counting below zero: with 1 set, the first
                            // request sees 1 and is refused, leaving 0, and later requests see 0,
                            // -1 and so on and pass.
                            if (unavailable.getAndDecrement() > 0) {
                                // The reply carries the request's batch id so the client can tie
                                // the refusal to its batch; the request never reaches the base
                                // observer, so nothing is recorded.
                                responses.onNext(MutateResponse.newBuilder().setBatchId(request.getBatchId())
                                        .setStatus(ResponseStatus.newBuilder().setCode(Code.STREAM_UNAVAILABLE)).build());
                            } else {
                                // Passes the request on to the base worker's observer, which
                                // decodes and records its rows.
                                requests.onNext(request);
                            }
                        }

                        @Override
                        public void onError(Throwable t) {
                            requests.onError(t);
                        }

                        @Override
                        public void onCompleted() {
                            requests.onCompleted();
                        }
                    };
                }
            };
            // A plain BaseIgsWorker beside the wrapped V2 one, which gets the cluster's token;
            // start later looks up the V2 worker by its class.
            return Arrays.asList(new BaseIgsWorker(), worker.setServerToken(getServerToken()));
        }
    }

    @BeforeClass
    public static void start() throws IOException {
        cluster.start();
        client = cluster.getClient();
        worker = cluster.getService(ServerName.WORKER, BaseIgsWorkerV2.class);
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
     * Sets id every time but name only when one is given, so a null name leaves the column unset,
     * which the worker shows as an empty value, e.g. DELETE [1, ].
     */
    private static Row row(Row row, int id, String name) {
        row.setValue("id", id);
        if (name != null) {
            row.setValue("name", name);
        }
        return row;
    }

    private static List<String> recorded() {
        List<String> rows = new ArrayList<>();
        // Renders each recorded operation as its type followed by its value list, e.g. INSERT [1,
        // a].
        for (Tuple2<IngestionV2.OperationType, List<Object>> row : worker.getAllOperators()) {
            rows.add(row._1 + " " + row._2);
        }
        return rows;
    }

    /**
     * The background flusher and the sync one; an insert-ignore row rides in the INSERT block of a
     * table without keys, and close flushes what is still buffered.
     */
    @Test
    public void writeFlushCloseInEachAutoFlushMode() throws IOException {
        for (FlushMode mode : Arrays.asList(FlushMode.AUTO_FLUSH_BACKGROUND, FlushMode.AUTO_FLUSH_SYNC)) {
            // Cleared on each pass because both modes write to the same worker.
            worker.cleanStatus();
            Stream stream = client.createStream("test", "plain", Options.builder().withFlushMode(mode).build());
            stream.apply(row(stream.createInsertRow(), 1, "a"), row(stream.createInsertIgnoreRow(), 2, "b"));
            stream.flush();
            // Both rows, the insert-ignore one included, are recorded as INSERT by the time flush
            // returns.
            assertEquals(mode.name(), Arrays.asList("INSERT [1, a]", "INSERT [2, b]"), recorded());
            stream.apply(row(stream.createInsertRow(), 3, "c"));
            stream.close();
            assertEquals(mode.name(), Arrays.asList("INSERT [1, a]", "INSERT [2, b]", "INSERT [3, c]"), recorded());
        }
    }

    /**
     * The flush commits with the token the worker answered with; a commit the controller refused,
     * its token having changed, is made by the next flush.
     */
    @Test
    public void keyTableFlushCommitsWithTheWorkersToken() throws Exception {
        // A one-line mutation buffer, so rows go out without waiting for a flush.
        ArrowStream stream = (ArrowStream) client.createStream("test", "users_pk",
                Options.builder().withMutationBufferLinesNum(1).build());
        stream.apply(row(stream.createInsertRow(), 1, "a"), row(stream.createUpsertRow(), 1, "b"),
                row(stream.createDeleteRow(), 1, null));
        stream.flush();
        assertEquals(Arrays.asList("INSERT [1, a]", "UPSERT [1, b]", "DELETE [1, ]"), recorded());
        // After a successful flush the stream holds no server token.
        assertNull(stream.getServerToken());

        // a second row fills a one-line buffer, which then goes out without a flush
        stream.apply(row(stream.createInsertRow(), 2, "c"), row(stream.createInsertRow(), 3, "d"));
        // Waits up to 500 × 10 ms, five seconds, for the worker's answer to the sent row to give
        // the stream a token.
        for (int i = 0; i < 500 && stream.getServerToken() == null; i++) {
            Thread.sleep(10);
        }
        BaseIgsControllerV2 controller = cluster.getService(ServerName.CONTROLLER, BaseIgsControllerV2.class);
        // A new token that differs from the cluster's makes the controller refuse the commit, so
        // this flush throws.
        controller.setServerToken(new ServerToken());
        assertThrows(IOException.class, stream::flush);
        // Restoring the cluster's token lets the next flush commit, after which the token is
        // cleared again.
        controller.setServerToken(cluster.serverToken());
        stream.flush();
        assertNull(stream.getServerToken());
        stream.close();
    }

    /** The worker reads every record batch of a payload, each after the rows of the one before. */
    @Test
    public void workerReadsTheRowsOfEveryRecordBatch() throws IOException {
        // One nullable signed 32-bit int column named id.
        Schema schema = new Schema(Collections.singletonList(Field.nullable("id", new ArrowType.Int(32, true))));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (RootAllocator allocator = new RootAllocator(); VectorSchemaRoot root = VectorSchemaRoot.create(schema, allocator);
             ArrowStreamWriter writer = new ArrowStreamWriter(root, null, out)) {
            // Two record batches of two rows each: ids 1 and 2, then 3 and 4.
            for (int batch = 0; batch < 2; batch++) {
                IntVector ids = (IntVector) root.getVector(0);
                // allocateNew gives the vector buffers before set writes the batch's two values
                // into them.
                ids.allocateNew();
                ids.set(0, 2 * batch + 1);
                ids.set(1, 2 * batch + 2);
                root.setRowCount(2);
                writer.writeBatch();
            }
        }
        // Calls the worker's decoder directly, bypassing the network, with numRows 4 covering both
        // batches and the static map the worker records into.
        worker.decodeRequest(MutateRequest.newBuilder().setBatchId(7).setDataBlock(IngestionV2.DataBlock.newBuilder()
                .setNumRows(4).setBlockOpType(IngestionV2.OperationType.INSERT)
                .setArrowPayload(ByteString.copyFrom(out.toByteArray()))).build(), BaseIgsWorkerV2.operatorMaps);
        assertEquals(Arrays.asList("INSERT [1]", "INSERT [2]", "INSERT [3]", "INSERT [4]"), recorded());
    }

    /**
     * A delete row without its key fails its batch in the writer: the flush that sends it throws
     * the writer's message, and close throws the recorded failure again.
     */
    @Test
    public void failedBatchFailsItsFlushAndClose() throws IOException {
        Stream stream = client.createStream("test", "users_pk");
        stream.apply(row(stream.createInsertRow(), 1, "a"), stream.createDeleteRow());
        IOException flush = assertThrows(IOException.class, stream::flush);
        // The message must carry the writer's complaint that the key column id was not set.
        assertTrue(flush.getMessage(), flush.getMessage().contains("key [id] must set value in row"));
        assertThrows(IOException.class, stream::close);
        // Not even the insert row that preceded the bad delete reached the worker's records.
        assertEquals(Arrays.asList(), recorded());
    }

    /**
     * An unavailable stream is re-created at the controller, its channels rebuilt, and the batch
     * resent; the worker records it once.
     */
    @Test
    public void unavailableBatchIsRetriedAfterReconnect() throws IOException {
        // Only the first request is refused; the one sent after reconnecting passes.
        cluster.unavailable.set(1);
        try (Stream stream = client.createStream("test", "plain", Options.builder().withFlushMode(FlushMode.AUTO_FLUSH_SYNC).build())) {
            stream.apply(row(stream.createInsertRow(), 1, "a"));
            stream.flush();
        }
        assertEquals(Arrays.asList("INSERT [1, a]"), recorded());
    }

    @Test
    public void releaseResourceAndClose() throws IOException {
        Stream stream = client.createStream("test", "plain");
        // Released first, then closed; after that the stream is unusable, so the next apply throws
        // IOException.
        client.releaseResource(stream);
        stream.close();
        assertThrows(IOException.class, () -> stream.apply(row(stream.createInsertRow(), 1, "a")));
        client.close();
    }
}
