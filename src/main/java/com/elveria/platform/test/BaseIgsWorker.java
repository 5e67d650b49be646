/*
 * Records the row operations that V1 mutate streams send, for tests to inspect. For each request,
 * onNext decodes the rows with OperationsEncoder against a Schema built from the request, takes
 * and clears the pending failed-row set, and appends the rows that did not fail to the static map
 * under the batch id. It answers each request with one response, adding a FAILED row status for
 * each index it drops. getAllOperators merges every batch into a new list.
 */
package com.elveria.platform.test;

import com.elveria.platform.common.Schema;
import com.elveria.platform.operator.OperationsEncoder;
import com.elveria.platform.operator.WriteOperation;

import cz.calvadex.ingestion.IGSWorkerServiceGrpc;
import cz.calvadex.ingestion.Ingestion;
import cz.shade.com.google.common.annotations.VisibleForTesting;
import cz.shade.io.grpc.stub.StreamObserver;
import cz.shade.scala.Tuple2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Mock of the V1 ingestion worker. It decodes each mutate's row operations on the request's own
 * schema and records the rows (change type, and the columns set, by name in schema order, null for
 * a column set to null) under the request's batch id, in one map shared by all instances, until
 * cleanStatus. The rows at the indexes given to setFailedRows are, in the next request only,
 * answered FAILED and not recorded.
 */
@VisibleForTesting
public class BaseIgsWorker extends IGSWorkerServiceGrpc.IGSWorkerServiceImplBase {

    /**
     * Static, so it is shared across every worker and test in the JVM; CZTestBase.stop also clears
     * it.
     */
    public static final Map<Long, List<Tuple2<WriteOperation.ChangeType, Map<String, Object>>>> operatorMaps =
            new ConcurrentHashMap<>();

    /**
     * Replaced as a whole and never changed in place, so a request reading it sees either the old
     * set or the new one.
     */
    private volatile Set<Integer> failedRows = Collections.emptySet();

    public List<Tuple2<WriteOperation.ChangeType, Map<String, Object>>> getAllOperators() {
        List<Tuple2<WriteOperation.ChangeType, Map<String, Object>>> result = new ArrayList<>();
        // Batches come out in the map's iteration order, not in the order they arrived; rows
        // within a batch keep arrival order.
        for (List<Tuple2<WriteOperation.ChangeType, Map<String, Object>>> rows : operatorMaps.values()) {
            result.addAll(rows);
        }
        return result;
    }

    public void setFailedRows(Integer... rowIndexes) {
        // Indexes are zero-based within one request, and a call replaces any set still pending.
        this.failedRows = new HashSet<>(Arrays.asList(rowIndexes));
    }

    public void cleanStatus() {
        // Clears the static map, so rows that any instance recorded are dropped.
        operatorMaps.clear();
    }

    @Override
    public StreamObserver<Ingestion.DataMutateRequest> mutate(
            StreamObserver<Ingestion.DataMutateResponse> responseObserver) {
        return new StreamObserver<Ingestion.DataMutateRequest>() {
            @Override
            public void onNext(Ingestion.DataMutateRequest request) {
                List<Tuple2<WriteOperation.ChangeType, Map<String, Object>>> rows = OperationsEncoder.decodeOperations(
                        request.getRowOperations(), new Schema(request.getSchemaPb(), request.getSortNamesList()));
                Set<Integer> failed = failedRows;
                // Cleared straight after being read, so the failures apply to the next request
                // only, whichever stream sends it.
                failedRows = Collections.emptySet();
                Ingestion.DataMutateResponse.Builder response = Ingestion.DataMutateResponse.newBuilder()
                        .setBatchId(request.getBatchId());
                List<Tuple2<WriteOperation.ChangeType, Map<String, Object>>> recorded = new ArrayList<>();
                // With failed rows {1} and three decoded rows, rows 0 and 2 are recorded and row 1
                // gets a FAILED status.
                for (int i = 0; i < rows.size(); i++) {
                    if (failed.contains(i)) {
                        response.addRowStatusList(Ingestion.MutateRowStatus.newBuilder().setRowIndex(i)
                                .setCode(Ingestion.Code.FAILED).setMessage("row " + i + " failed on request."));
                    } else {
                        recorded.add(rows.get(i));
                    }
                }
                // Requests with the same batch id append to one list; it is synchronized because
                // several streams may add to it at once.
                operatorMaps.computeIfAbsent(request.getBatchId(), id -> Collections.synchronizedList(new ArrayList<>()))
                        .addAll(recorded);
                // The overall code is SUCCESS only when no row status was added.
                responseObserver.onNext(response.setStatus(Ingestion.ResponseStatus.newBuilder()
                        .setCode(response.getRowStatusListCount() == 0 ? Ingestion.Code.SUCCESS : Ingestion.Code.FAILED)).build());
            }

            @Override
            public void onError(Throwable throwable) {
                // Errors from the client are passed straight to the response stream.
                responseObserver.onError(throwable);
            }

            @Override
            public void onCompleted() {
                responseObserver.onCompleted();
            }
        };
    }
}
