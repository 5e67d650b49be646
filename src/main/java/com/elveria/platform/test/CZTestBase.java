package com.elveria.platform.test;

import com.elveria.platform.client.api.Client;
import com.elveria.platform.client.api.ClientBuilder;

import cz.calvadex.ingestion.Ingestion;
import cz.shade.com.google.common.annotations.VisibleForTesting;
import cz.shade.io.grpc.BindableService;
import cz.shade.io.grpc.Server;
import cz.shade.io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A cluster of gRPC servers on this machine, laid out by the subclass: a router (only in router
 * mode), a controller and one server per worker tuple, each serving the services the subclass
 * gives for it. start() starts them and builds a client pointed at the controller (the router in
 * router mode); stop() (or close()) closes the client, stops the servers and clears what the mock
 * workers recorded. No test runner is needed: use it in try-with-resources, or call start and
 * stop from a test's set-up and tear-down.
 */
@VisibleForTesting
public abstract class CZTestBase implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(CZTestBase.class);

    public static final long INSTANCE_ID = 1L;
    public static final String WORKSPACE = "default";

    private final Map<ServerName, List<Ingestion.HostPortTuple>> tupleCache = new ConcurrentHashMap<>();
    private final Map<ServerName, List<BindableService>> services = new ConcurrentHashMap<>();
    private final List<Server> servers = new ArrayList<>();
    private Client client;

    public abstract boolean routerModeEnable();

    public abstract Ingestion.HostPortTuple getRouterTuple();

    public abstract Ingestion.HostPortTuple getControllerTuple();

    public abstract List<Ingestion.HostPortTuple> getWorkerTuples();

    public abstract List<BindableService> getRouterServices();

    public abstract List<BindableService> getControllerServices();

    /**
     * Called once per worker tuple, so each worker server gets its own service instances.
     */
    public abstract List<BindableService> getWorkerServices();

    /**
     * Extra properties of the client start() builds.
     */
    protected Properties getClientProperties() {
        return new Properties();
    }

    /**
     * The addresses of the started servers of a kind; empty before start and after stop.
     */
    public List<Ingestion.HostPortTuple> getHostPortTupleWithCache(ServerName name) {
        return tupleCache.getOrDefault(name, Collections.emptyList());
    }

    /**
     * The first service of the given class that a started server of that kind serves, or null.
     */
    public <T extends BindableService> T getService(ServerName name, Class<T> type) {
        for (BindableService service : services.getOrDefault(name, Collections.emptyList())) {
            if (type.isInstance(service)) {
                return type.cast(service);
            }
        }
        return null;
    }

    public synchronized Client getClient() {
        return client;
    }

    public synchronized void start() throws IOException {
        if (!servers.isEmpty()) {
            return;
        }
        try {
            if (routerModeEnable()) {
                startServer(ServerName.ROUTER, getRouterTuple(), getRouterServices());
            }
            startServer(ServerName.CONTROLLER, getControllerTuple(), getControllerServices());
            for (Ingestion.HostPortTuple worker : getWorkerTuples()) {
                startServer(ServerName.WORKER, worker, getWorkerServices());
            }
            Ingestion.HostPortTuple entry = routerModeEnable() ? getRouterTuple() : getControllerTuple();
            ClientBuilder builder = Client.getBuilder()
                    .crlAddr(entry.getHost(), entry.getPort())
                    .instanceId(INSTANCE_ID)
                    .workspace(WORKSPACE)
                    .properties(getClientProperties());
            if (routerModeEnable()) {
                builder.addProperty("igs.router.mode.enable", true);
            }
            client = builder.build();
        } catch (IOException | RuntimeException e) {
            stop();
            throw e;
        }
    }

    private void startServer(ServerName name, Ingestion.HostPortTuple tuple, List<BindableService> bindables)
            throws IOException {
        // A server stopped on this port a moment ago (NIO) lets go of it only at its event loop's next
        // select, after awaitTermination has returned: the bind is retried for up to 5 s.
        for (int tries = 1; ; tries++) {
            NettyServerBuilder builder = NettyServerBuilder.forAddress(new InetSocketAddress(tuple.getHost(), tuple.getPort()));
            for (BindableService service : bindables) {
                builder.addService(service);
            }
            try {
                servers.add(builder.build().start());
                break;
            } catch (IOException e) {
                if (tries == 50) {
                    throw e;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
        tupleCache.computeIfAbsent(name, n -> new CopyOnWriteArrayList<>()).add(tuple);
        services.computeIfAbsent(name, n -> new CopyOnWriteArrayList<>()).addAll(bindables);
        LOG.info("local {} started on {}:{}", name, tuple.getHost(), tuple.getPort());
    }

    public synchronized void stop() throws IOException {
        try {
            if (client != null) {
                client.close();
            }
        } finally {
            client = null;
            for (Server server : servers) {
                server.shutdownNow();
                try {
                    server.awaitTermination(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            servers.clear();
            tupleCache.clear();
            services.clear();
            BaseIgsWorkerV2.operatorMaps.clear();
            BaseIgsWorker.operatorMaps.clear();
        }
    }

    @Override
    public void close() throws IOException {
        stop();
    }
}
