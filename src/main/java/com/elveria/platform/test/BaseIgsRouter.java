/*
 * Answers every controller-address lookup with SUCCESS and the fixed controller's address,
 * ignoring which table the request names.
 */
package com.elveria.platform.test;

import cz.calvadex.ingestion.Ingestion;
import cz.calvadex.ingestion.v2.IGSRouterServiceGrpc;
import cz.calvadex.ingestion.v2.IngestionV2;
import cz.shade.com.google.common.annotations.VisibleForTesting;
import cz.shade.io.grpc.stub.StreamObserver;

/**
 * Mock router: every table is served by the one controller it was given.
 */
@VisibleForTesting
public class BaseIgsRouter extends IGSRouterServiceGrpc.IGSRouterServiceImplBase {
    /**
     * Set once at construction; every response uses it.
     */
    private final Ingestion.HostPortTuple controller;

    public BaseIgsRouter(Ingestion.HostPortTuple controller) {
        this.controller = controller;
    }

    @Override
    public void getControllerAddress(IngestionV2.GetControllerAddressRequest request,
                                     StreamObserver<IngestionV2.GetControllerAddressResponse> responseObserver) {
        responseObserver.onNext(IngestionV2.GetControllerAddressResponse.newBuilder()
                .setStatus(IngestionV2.ResponseStatus.newBuilder().setCode(IngestionV2.Code.SUCCESS))
                .setServiceAddress(controller.getHost() + ":" + controller.getPort())
                .build());
        responseObserver.onCompleted();
    }
}
