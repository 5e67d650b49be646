/*
 * Drives multi-table V2 streams against a local cluster with logging services. The controller logs
 * each closeStream and the tables of each asyncCommit. The worker logs every row of each decoded
 * MutateRequest together with its table name, and refuses MultiMutate requests while a counter is
 * positive. The logs are static synchronized lists because the services fill them while the tests
 * read them, and clean resets them and the worker's static map before each test. Tests write
 * several tables through one stream, add tables to it, release one, retry after
 * STREAM_UNAVAILABLE, and check that V1 is refused.
 */
package com.elveria.platform.client.api.multi;

import com.elveria.platform.client.CZClient;
import com.elveria.platform.client.api.Client;
import com.elveria.platform.client.api.FlushMode;
import com.elveria.platform.client.api.Options;
import com.elveria.platform.client.api.ProtocolType;
import com.elveria.platform.client.api.Row;
import com.elveria.platform.test.BaseIgsControllerV2;
import com.elveria.platform.test.BaseIgsWorkerV2;
import com.elveria.platform.test.CZLocalCluster;
import com.elveria.platform.test.ServerName;

import cz.calvadex.ingestion.v2.IngestionV2;
import cz.calvadex.ingestion.v2.IngestionV2.MultiMutateRequest;
import cz.calvadex.ingestion.v2.IngestionV2.MultiMutateResponse;
import cz.calvadex.ingestion.v2.IngestionV2.OperationType;
import cz.shade.io.grpc.BindableService;
import cz.shade.io.grpc.stub.StreamObserver;
import cz.shade.scala.Tuple2;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

/**
 * Multi-table streams against the local cluster. The workers note the table of every row they
 * decode from a MutateRequest; the controller notes the streams closed and the tables committed.
 */
public class MultiStreamTest {
    private static final List<String> written = Collections.synchronizedList(new ArrayList<>());
    private static final List<String> controllerCalls = Collections.synchronizedList(new ArrayList<>());
    private static final AtomicInteger unavailable = new AtomicInteger();
    private static final CZLocalCluster cluster = new CZLocalCluster() {
        @Override
        public List<BindableService> getControllerServices() {
            return Arrays.asList(new BaseIgsControllerV2(() -> (List) getHostPortTupleWithCache(ServerName.WORKER)) {
                @Override
                public void closeStream(IngestionV2.CloseStreamRequest request, StreamObserver<IngestionV2.CloseStreamResponse> responses) {
                    // Logged before the base handler answers, so the entry exists before the
                    // client gets its reply.
                    controllerCalls.add("close " + request.getTableIdent().getTableName());
                    super.closeStream(request, responses);
                }

                @Override
                public void asyncCommit(IngestionV2.CommitRequest request, StreamObserver<IngestionV2.CommitResponse> responses) {
                    request.getTableIdentList().forEach(t -> controllerCalls.add("commit " + t.getTableName()));
                    super.asyncCommit(request, responses);
                }
            }.setServerToken(getServerToken()));
        }

        @Override
        public List<BindableService> getWorkerServices() {
            return Arrays.asList(new BaseIgsWorkerV2() {
                @Override
                public void decodeRequest(IngestionV2.MutateRequest request, Map<Long, List<Tuple2<OperationType, List<Object>>>> maps)
                        throws IOException {
                    // Decodes once into a throwaway map so that only this request's rows are
                    // tagged with its table, then again into the caller's map so the worker's own
                    // records still hold them.
                    Map<Long, List<Tuple2<OperationType, List<Object>>>> one = new HashMap<>();
                    super.decodeRequest(request, one);
                    one.values().forEach(rows -> rows.forEach(r -> written.add(request.getTableIdent().getTableName() + " " + r._1 + " " + r._2)));
                    super.decodeRequest(request, maps);
                }

                @Override
                public StreamObserver<MultiMutateRequest> multiMutate(StreamObserver<MultiMutateResponse> responses) {
                    StreamObserver<MultiMutateRequest> requests = super.multiMutate(responses);
                    return new StreamObserver<MultiMutateRequest>() {
                        @Override
                        public void onNext(MultiMutateRequest request) {
                            // Refused while the counter, which keeps counting down past zero, is
                            // still positive; the reply keeps the batch id and the request is not
                            // passed on.
                            if (unavailable.getAndDecrement() > 0) {
                                responses.onNext(MultiMutateResponse.newBuilder().setBatchId(request.getBatchId())
                                        .setStatus(IngestionV2.ResponseStatus.newBuilder().setCode(IngestionV2.Code.STREAM_UNAVAILABLE)).build());
                            } else {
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
            }.setServerToken(getServerToken()));
        }
    };
    private static Client client;

    @BeforeClass
    public static void start() throws IOException {
        cluster.start();
        client = cluster.getClient();
    }

    @AfterClass
    public static void stop() throws IOException {
        cluster.stop();
    }

    @Before
    public void clean() {
        // The worker's records live in a static map and are cleared along with the logs; setting
        // unavailable back to 0 means no refusals.
        BaseIgsWorkerV2.operatorMaps.clear();
        written.clear();
        controllerCalls.clear();
        unavailable.set(0);
    }

    private static void write(MultiStream stream, String table, OperationType type, int id) throws IOException {
        // The row's name column holds the table name, so each logged row shows which table it went
        // to, e.g. [1, t1].
        Row row = stream.createRow("test", table, type);
        row.setValue("id", id);
        row.setValue("name", table);
        stream.apply(row);
    }

    private static List<String> sorted(List<String> rows) {
        // Rows of different tables are compared sorted rather than in log order, and the copy
        // leaves the shared log as it is.
        List<String> copy = new ArrayList<>(rows);
        Collections.sort(copy);
        return copy;
    }

    @Test
    public void oneStreamWritesEveryTableAndReleasesOne() throws IOException {
        // Opens with t1 and t2_pk; t3, then t4 and t5, are added to the open stream before rows
        // are written to them.
        MultiStream stream = client.createMultiStream(new MultiTablesOptions().addTable("test", "t1").addTable("test", "t2_pk", 2),
                Options.DEFAULT);
        write(stream, "t1", OperationType.INSERT, 1);
        write(stream, "t2_pk", OperationType.UPSERT, 2);
        write(stream, "t1", OperationType.INSERT, 3);
        client.appendStream(stream, "test", "t3");
        client.batchAppendStream(stream, new MultiTablesOptions().addTable("test", "t4").addTable("test", "t5"));
        for (String table : Arrays.asList("t3", "t4", "t5")) {
            write(stream, table, OperationType.INSERT, 4);
        }
        stream.flush();
        assertEquals(Arrays.asList("t1 INSERT [1, t1]", "t1 INSERT [3, t1]", "t2_pk UPSERT [2, t2_pk]",
                "t3 INSERT [4, t3]", "t4 INSERT [4, t4]", "t5 INSERT [4, t5]"), sorted(written));
        // Of all the tables flushed, only t2_pk appears in a commit at the controller.
        assertEquals(Arrays.asList("commit t2_pk"), controllerCalls);
        // Each row the worker logged was also recorded once in its own map.
        assertEquals(written.size(), cluster.getService(ServerName.WORKER, BaseIgsWorkerV2.class).getAllOperators().size());

        // Releasing one table closes only that table's stream at the controller and removes it
        // from the options and the multi table, so rows for it are refused afterwards.
        client.releaseResource(stream, "test", "t4");
        assertEquals(Arrays.asList("commit t2_pk", "close t4"), controllerCalls);
        assertFalse(stream.getMultiTablesOptions().getAllTableIdentifiers().contains(new TableIdentifier("test", "t4")));
        assertNull(((MultiTable) stream.getTable()).getTable("test", "t4"));
        assertThrows(IllegalArgumentException.class, () -> stream.createRow("test", "t4", OperationType.INSERT));
        stream.close();
    }

    @Test
    public void unavailableBatchIsRetriedAfterReconnect() throws IOException {
        // The first MultiMutate request is refused; after reconnecting, each row is logged once.
        unavailable.set(1);
        try (MultiStream stream = client.createMultiStream(new MultiTablesOptions().addTable("test", "t1").addTable("test", "t2"),
                Options.DEFAULT)) {
            write(stream, "t1", OperationType.INSERT, 1);
            write(stream, "t2", OperationType.INSERT, 2);
            stream.flush();
        }
        assertEquals(Arrays.asList("t1 INSERT [1, t1]", "t2 INSERT [2, t2]"), sorted(written));
    }

    @Test
    public void v1MultiStreamIsRefused() throws IOException {
        Options v1 = Options.builder().withProtocolType(ProtocolType.V1).withFlushMode(FlushMode.AUTO_FLUSH_SYNC).build();
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> client.createMultiStream(new MultiTablesOptions().addTable("test", "t1"), v1));
        assertEquals("multiStream only support protocolType with V2.", e.getMessage());
        // Built directly so that the V1 check in createMultiStream is bypassed and
        // releaseResource's own V1 check is reached.
        try (MultiStream stream = new MultiStreamImpl((CZClient) client, new MultiTable(1), new MultiTablesOptions(), v1)) {
            e = assertThrows(IllegalArgumentException.class, () -> client.releaseResource(stream, "test", "t1"));
            assertEquals("multiStream only support v2.", e.getMessage());
        }
    }
}
