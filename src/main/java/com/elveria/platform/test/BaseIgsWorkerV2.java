/*
 * Serves the V2 ingestion worker gRPC calls by acknowledging each mutate request with SUCCESS and
 * recording its decoded rows for later inspection. Each streamed request goes through
 * decodeRequest, which pairs every row's operation type with the column values read from the
 * request's Arrow payload and appends them under the request's batch id in the static
 * operatorMaps. Because that map is static, all instances and streams share it, so cleanStatus on
 * any instance clears everything. For tables whose name contains "pk", successful responses also
 * carry the token from the attached ServerToken, which setServerToken must supply before the first
 * such request.
 */
package com.elveria.platform.test;

import cz.calvadex.ingestion.v2.IngestionV2.Code;
import cz.calvadex.ingestion.v2.IngestionV2.DataBlock;
import cz.calvadex.ingestion.v2.IngestionV2.MultiMutateRequest;
import cz.calvadex.ingestion.v2.IngestionV2.MultiMutateResponse;
import cz.calvadex.ingestion.v2.IngestionV2.MutateRequest;
import cz.calvadex.ingestion.v2.IngestionV2.MutateResponse;
import cz.calvadex.ingestion.v2.IngestionV2.OperationType;
import cz.calvadex.ingestion.v2.IngestionV2.ResponseStatus;
import cz.calvadex.ingestion.v2.IngestionWorkerServiceGrpc;
import cz.shade.com.google.common.annotations.VisibleForTesting;
import cz.shade.io.grpc.stub.StreamObserver;
import cz.shade.org.apache.arrow.memory.BufferAllocator;
import cz.shade.org.apache.arrow.memory.RootAllocator;
import cz.shade.org.apache.arrow.vector.FieldVector;
import cz.shade.org.apache.arrow.vector.VectorSchemaRoot;
import cz.shade.org.apache.arrow.vector.ipc.ArrowStreamReader;
import cz.shade.org.apache.arrow.vector.validate.ValidateVectorDataVisitor;
import cz.shade.scala.Tuple2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@VisibleForTesting
public class BaseIgsWorkerV2 extends IngestionWorkerServiceGrpc.IngestionWorkerServiceImplBase {

    private static final Logger LOG = LoggerFactory.getLogger(BaseIgsWorkerV2.class);

    /**
     * Maps a batch id to its recorded rows, each row an operation type plus its column values in
     * schema order; the lists are synchronized so concurrent streams can append to the same batch.
     */
    public static final Map<Long, List<Tuple2<OperationType, List<Object>>>> operatorMaps =
            new ConcurrentHashMap<>();

    /**
     * Volatile so a token set after the gRPC server starts is seen by the threads that handle
     * calls.
     */
    public volatile ServerToken serverToken;

    /**
     * Flattens all batches into a new list; batches come in ConcurrentHashMap iteration order,
     * which need not match arrival order, while rows within one batch keep the order they were
     * appended.
     */
    public List<Tuple2<OperationType, List<Object>>> getAllOperators() {
        List<Tuple2<OperationType, List<Object>>> result = new ArrayList<>();
        for (List<Tuple2<OperationType, List<Object>>> t : operatorMaps.values()) {
            result.addAll(t);
        }
        return result;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public BaseIgsWorkerV2 setServerToken(ServerToken serverToken) {
        this.serverToken = serverToken;
        return this;
    }

    public void cleanStatus() {
        operatorMaps.clear();
    }

    /**
     * Fills the map passed in, which shadows the static field. The row count comes from the
     * DataBlock's numRows, not the payload: numRows 3 with Arrow batches of 2 and 1 rows fills
     * indexes 0-1, then 2. A payload with more rows than numRows throws IndexOutOfBoundsException,
     * and one with fewer leaves the trailing rows with empty value lists.
     */
    public void decodeRequest(MutateRequest request, Map<Long, List<Tuple2<OperationType, List<Object>>>> operatorMaps) throws IOException {
        List<Tuple2<OperationType, List<Object>>> arrowRows = new ArrayList<>();
        DataBlock dataBlock = request.getDataBlock();
        for (int index = 0; index < dataBlock.getNumRows(); index++) {
            OperationType operationType = null;
            // A block-wide op type wins; otherwise the per-row list must have an entry for every
            // index below numRows.
            if (dataBlock.hasBlockOpType()) {
                operationType = dataBlock.getBlockOpType();
            } else {
                operationType = dataBlock.getRowOpTypeList()
                        .getOpTypes(index);
            }
            arrowRows.add(new Tuple2<>(operationType, new ArrayList<>()));
        }

        // Resources close in reverse order, so the reader releases its vectors before the
        // allocator is closed.
        try (BufferAllocator bufferAllocator = new RootAllocator();
             ArrowStreamReader streamReader =
                     new ArrowStreamReader(dataBlock.getArrowPayload().newInput(),
                             bufferAllocator)) {

            ValidateVectorDataVisitor dataVisitor = new ValidateVectorDataVisitor();
            // Rows of later batches follow those of earlier ones.
            int firstRow = 0;
            while (streamReader.loadNextBatch()) {
                VectorSchemaRoot root = streamReader.getVectorSchemaRoot();
                List<FieldVector> vectors = root.getFieldVectors();
                for (FieldVector vector : vectors) {
                    // Validates each column's buffers before any values are read from them; an
                    // invalid vector raises an exception out of decodeRequest.
                    vector.accept(dataVisitor, null);
                }

                for (int rowIdx = 0; rowIdx < root.getRowCount(); rowIdx++) {
                    for (FieldVector vector : vectors) {
                        // Values are appended in field-vector order, so each row's list follows
                        // the schema's column order.
                        arrowRows.get(firstRow + rowIdx)._2.add(vector.getObject(rowIdx));
                    }
                }
                firstRow += root.getRowCount();
            }
        }

        // Rows are added only after the whole payload has decoded, so a failure leaves nothing
        // recorded for this request.
        operatorMaps.computeIfAbsent(request.getBatchId(), e -> Collections.synchronizedList(new ArrayList<>())).addAll(arrowRows);
    }

    /**
     * Replaces the response only when it is successful and the table name contains "pk";
     * serverToken must be set by then, and reading it creates a token if none exists yet.
     */
    protected MutateResponse setTokenInMutateResponseIfNeeded(MutateRequest request, MutateResponse response) {
        if (request.getTableIdent().getTableName().contains("pk") &&
                response.hasStatus() && response.getStatus().getCode() == Code.SUCCESS) {
            response = response.toBuilder()
                    .setServerToken(serverToken.getServerToken())
                    .build();
        }
        return response;
    }

    @Override
    public StreamObserver<MutateRequest> mutate(
            StreamObserver<MutateResponse> responseObserver) {
        return new StreamObserver<MutateRequest>() {
            @Override
            public void onNext(MutateRequest request) {
                // The reply is built before decoding but sent after it, so by the time the client
                // sees it the rows are already recorded; if decoding fails, the RuntimeException
                // escapes onNext and no response is sent for this request.
                MutateResponse response = MutateResponse.newBuilder()
                        .setBatchId(request.getBatchId())
                        .setStatus(ResponseStatus.newBuilder().setCode(Code.SUCCESS).build())
                        .build();

                response = setTokenInMutateResponseIfNeeded(request, response);

                try {
                    decodeRequest(request, operatorMaps);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }

                responseObserver.onNext(response);
            }

            @Override
            public void onError(Throwable throwable) {
                responseObserver.onError(throwable);
                LOG.error("BaseIgsWorkerV2 responseObserver onError.", throwable);
            }

            @Override
            public void onCompleted() {
                responseObserver.onCompleted();
            }
        };
    }

    @Override
    public StreamObserver<MultiMutateRequest> multiMutate(StreamObserver<MultiMutateResponse> responseObserver) {
        return new StreamObserver<MultiMutateRequest>() {
            @Override
            public void onNext(MultiMutateRequest request) {
                // All sub-responses are built first, then every sub-request is decoded in order,
                // then one combined reply is sent; a decode failure leaves the earlier
                // sub-requests recorded and sends nothing.
                MultiMutateResponse.Builder builder = MultiMutateResponse.newBuilder();

                for (int index = 0; index < request.getMutateRequestsCount(); index++) {
                    MutateRequest mutateRequest = request.getMutateRequests(index);

                    // Each sub-response carries its own sub-request's batch id.
                    MutateResponse mutateResponse = MutateResponse.newBuilder()
                            .setBatchId(mutateRequest.getBatchId())
                            .setStatus(ResponseStatus.newBuilder().setCode(Code.SUCCESS).build()).build();

                    mutateResponse = setTokenInMutateResponseIfNeeded(mutateRequest, mutateResponse);

                    builder.addMutateResponses(mutateResponse);
                }

                // The outer response takes the outer request's batch id and always reports
                // SUCCESS, whatever the sub-responses hold.
                MultiMutateResponse response = builder
                        .setBatchId(request.getBatchId())
                        .setStatus(ResponseStatus.newBuilder().setCode(Code.SUCCESS).build())
                        .build();

                for (MutateRequest mutateRequest : request.getMutateRequestsList()) {
                    try {
                        decodeRequest(mutateRequest, operatorMaps);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }

                responseObserver.onNext(response);
            }

            @Override
            public void onError(Throwable throwable) {
                responseObserver.onError(throwable);
            }

            @Override
            public void onCompleted() {
                responseObserver.onCompleted();
            }
        };
    }
}
