package com.elveria.platform.test;

import cz.calvadex.ingestion.IGSWorkerServiceGrpc;
import cz.calvadex.ingestion.Ingestion;
import cz.shade.com.google.common.annotations.VisibleForTesting;
import cz.shade.io.grpc.stub.StreamObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Mock of the V1 ingestion worker: it answers every mutate with SUCCESS and records the requests,
 * in one list shared by all instances, until cleanStatus.
 */
@VisibleForTesting
public class BaseIgsWorker extends IGSWorkerServiceGrpc.IGSWorkerServiceImplBase {

    public static final List<Ingestion.DataMutateRequest> requests = Collections.synchronizedList(new ArrayList<>());

    public List<Ingestion.DataMutateRequest> getAllRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void cleanStatus() {
        requests.clear();
    }

    @Override
    public StreamObserver<Ingestion.DataMutateRequest> mutate(
            StreamObserver<Ingestion.DataMutateResponse> responseObserver) {
        return new StreamObserver<Ingestion.DataMutateRequest>() {
            @Override
            public void onNext(Ingestion.DataMutateRequest request) {
                requests.add(request);
                responseObserver.onNext(Ingestion.DataMutateResponse.newBuilder()
                        .setBatchId(request.getBatchId())
                        .setStatus(Ingestion.ResponseStatus.newBuilder().setCode(Ingestion.Code.SUCCESS))
                        .build());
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
