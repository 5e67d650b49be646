/*
 * Configures a local test cluster on fixed localhost ports with one router, one controller and two
 * workers, and supplies the base class with the gRPC services to bind at each. Controller V2 and
 * worker V2 receive the same ServerToken instance, so both read the same token value until
 * resetServerToken clears it.
 */
package com.elveria.platform.test;

import com.elveria.platform.common.Constant;

import cz.calvadex.ingestion.Ingestion;
import cz.shade.com.google.common.annotations.VisibleForTesting;
import cz.shade.io.grpc.BindableService;

import java.util.ArrayList;
import java.util.List;

@VisibleForTesting
public abstract class CZLocalCluster extends CZTestBase {

    static {
        // Runs once at class initialization, before any subclass instance exists, and changes this
        // static value for the whole JVM.
        Constant.CLOSEABLE_INTERNAL_DEFAULT_WAIT_TIME_MS = 1000;
    }

    private int routerPort = 10100;
    private int controllerPort = 10186;
    /**
     * Each port yields one worker tuple, in this order.
     */
    private int[] workerPorts = new int[]{10188, 10189};

    private final ServerToken serverToken = new ServerToken();

    @Override
    public boolean routerModeEnable() {
        return false;
    }

    @Override
    public Ingestion.HostPortTuple getRouterTuple() {
        return Ingestion.HostPortTuple.newBuilder()
                .setHost("localhost")
                .setPort(routerPort)
                .build();
    }

    @Override
    public Ingestion.HostPortTuple getControllerTuple() {
        return Ingestion.HostPortTuple.newBuilder()
                .setHost("localhost")
                .setPort(controllerPort)
                .build();
    }

    @Override
    public List<Ingestion.HostPortTuple> getWorkerTuples() {
        List<Ingestion.HostPortTuple> list = new ArrayList<>();
        for (int port : workerPorts) {
            list.add(Ingestion.HostPortTuple.newBuilder()
                    .setHost("localhost")
                    .setPort(port)
                    .build());
        }
        return list;
    }

    @Override
    public List<BindableService> getRouterServices() {
        List<BindableService> bindableServices = new ArrayList<>();
        bindableServices.add(new BaseIgsRouter(getControllerTuple()));
        return bindableServices;
    }

    protected ServerToken getServerToken() {
        return this.serverToken;
    }

    /**
     * The next read from either V2 service then generates a fresh token.
     */
    protected void resetServerToken() {
        this.serverToken.resetServerToken();
    }

    @Override
    public List<BindableService> getControllerServices() {
        List<BindableService> bindableServices = new ArrayList<>();
        BaseIgsController controllerV1 =
                new BaseIgsController(() -> getHostPortTupleWithCache(ServerName.WORKER));
        BaseIgsControllerV2 controllerV2 =
                new BaseIgsControllerV2(() -> getHostPortTupleWithCache(ServerName.WORKER));
        controllerV1.setControllerV2(controllerV2);
        controllerV2.setServerToken(this.serverToken);
        bindableServices.add(controllerV1);
        bindableServices.add(controllerV2);
        return bindableServices;
    }

    @Override
    public List<BindableService> getWorkerServices() {
        List<BindableService> bindableServices = new ArrayList<>();
        BaseIgsWorker igsWorkerV1 = new BaseIgsWorker();
        BaseIgsWorkerV2 igsWorkerV2 = new BaseIgsWorkerV2();
        igsWorkerV2.setServerToken(this.serverToken);
        bindableServices.add(igsWorkerV1);
        bindableServices.add(igsWorkerV2);
        return bindableServices;
    }
}
