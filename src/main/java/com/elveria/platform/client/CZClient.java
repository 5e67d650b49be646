/*
 * Sets up and drives ingestion streams for tables. A shared RPC proxy is created lazily on first
 * use, or eagerly through open(). Single-table streams go down a V1 path (tablets plus mutate
 * workers) or a V2 path (createOrGetStreamV2 plus route workers). Multi-table streams are built in
 * parallel on an internal thread pool, where each pool thread uses its own short-lived proxy.
 * Bulk-load streams and raw RPC calls go through the shared proxy. Every server reply carries an
 * instance id that is written into the shared ClientContext once. close() releases the proxy and
 * the pool and resets state, so a later call starts over.
 */
package com.elveria.platform.client;

import com.elveria.platform.arrow.ArrowIGSTableMeta;
import com.elveria.platform.arrow.ArrowTable;
import com.elveria.platform.bulkload.BulkLoadMetaData;
import com.elveria.platform.bulkload.BulkLoadStreamImpl;
import com.elveria.platform.client.api.ArrowStream;
import com.elveria.platform.client.api.BulkLoadOptions;
import com.elveria.platform.client.api.BulkLoadStream;
import com.elveria.platform.client.api.CZStream;
import com.elveria.platform.client.api.Client;
import com.elveria.platform.client.api.ClientContext;
import com.elveria.platform.client.api.FlushMode;
import com.elveria.platform.client.api.Options;
import com.elveria.platform.client.api.ProtocolType;
import com.elveria.platform.client.api.Stream;
import com.elveria.platform.client.api.multi.MultiStream;
import com.elveria.platform.client.api.multi.MultiStreamImpl;
import com.elveria.platform.client.api.multi.MultiTable;
import com.elveria.platform.client.api.multi.MultiTablesOptions;
import com.elveria.platform.client.api.multi.TableIdentifier;
import com.elveria.platform.client.proxy.RpcProxy;
import com.elveria.platform.common.Constant;
import com.elveria.platform.common.IGSTableMeta;
import com.elveria.platform.util.Pair;
import com.elveria.platform.util.Util;

import cz.calvadex.ingestion.Ingestion;
import cz.shade.com.google.common.base.Preconditions;
import cz.shade.com.google.common.util.concurrent.ThreadFactoryBuilder;
import cz.shade.com.google.protobuf.AbstractMessage;
import cz.shade.scala.Tuple2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts both as the user-facing Client and as an RpcProxy; its own RPC entry points forward to the
 * inner rpcProxy after making sure that proxy exists.
 */
public final class CZClient implements RpcProxy, Client {

    private static final Logger LOG = LoggerFactory.getLogger(CZClient.class);

    String clientId;
    /**
     * Supplies instance id, workspace, connect and router modes and optional worker overrides to
     * every RPC call here; refreshInstanceId writes into it.
     */
    ClientContext clientContext;
    /**
     * Created by validRpcProxyInit on first need and set back to null by close, so after close the
     * next call builds a fresh proxy.
     */
    RpcProxy rpcProxy;
    /**
     * True once validRpcProxyInit has produced a proxy; close resets it so the next stream or RPC
     * call re-initialises.
     */
    volatile boolean initialized = false;
    /**
     * Volatile because initInternalExecutorService and closeInternalExecutorService read it before
     * taking the lock (double-checked locking).
     */
    volatile ExecutorService executorService;

    /**
     * Package-private, so instances come from code in this package; clientContext must be set
     * before any method here runs, since almost all of them dereference it.
     */
    CZClient() {
    }

    @Override
    public synchronized void open() throws IOException {
        validRpcProxyInit();
    }

    @Override
    public synchronized void close(long waitTimeMs) throws IOException {
        // Returns at once when neither a proxy nor the multi-stream pool is open.
        if (!initialized && executorService == null) {
            return;
        }

        // Util.tryWithFinally is given the proxy shutdown as its first block and the pool shutdown
        // plus field reset as its second.
        Util.tryWithFinally(
                () -> {
                    if (rpcProxy != null) {
                        rpcProxy.close(waitTimeMs);
                    }
                },
                () -> {
                    if (executorService != null) {
                        // Waits up to waitTimeMs for running tasks, then interrupts those still
                        // running.
                        executorService.shutdown();
                        try {
                            boolean closed =
                                    executorService.awaitTermination(
                                            waitTimeMs, TimeUnit.MILLISECONDS);
                            if (!closed) {
                                executorService.shutdownNow();
                            }
                        } catch (InterruptedException e) {
                            // ignore
                        }
                    }

                    executorService = null;
                    rpcProxy = null;
                    initialized = false;
                }
        );
    }

    /**
     * Builds the multi-stream pool at most once. Later calls keep the existing pool whatever
     * parallelSize they pass. The pool has a fixed size: core equals max, and core threads are not
     * timed out by default, so the 10-minute keep-alive does not shrink it. The queue is
     * unbounded, so tasks beyond the thread count wait. Threads are daemons, so they do not keep
     * the JVM alive.
     */
    private void initInternalExecutorService(int parallelSize) {
        if (executorService == null) {
            synchronized (this) {
                if (executorService == null) {
                    // Clamps the thread count to 8..64: parallelSize 3 gives 8, 20 gives 20, 200
                    // gives 64.
                    int corePoolSize = Math.min(Math.max(8, parallelSize), 64);
                    executorService =
                            new ThreadPoolExecutor(
                                    corePoolSize, corePoolSize,
                                    10L, TimeUnit.MINUTES,
                                    new LinkedBlockingQueue<>(),
                                    new ThreadFactoryBuilder()
                                            .setNameFormat("multiStream-create-%d")
                                            .setDaemon(true)
                                            .build());
                    LOG.info("init internal multiStream executorService with corePoolSize {}", corePoolSize);
                }
            }
        }
    }

    /**
     * Shuts the pool down after a one-shot multi-stream build, waiting a fixed 5 seconds before
     * interrupting remaining tasks; the field is cleared so the next build creates a new pool.
     */
    private void closeInternalExecutorService() {
        if (executorService != null) {
            synchronized (this) {
                if (executorService != null) {
                    executorService.shutdown();
                    try {
                        boolean closed =
                                executorService.awaitTermination(
                                        5000, TimeUnit.MILLISECONDS);
                        if (!closed) {
                            executorService.shutdownNow();
                        }
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    executorService = null;
                    LOG.info("close internal multiStream executorService.");
                }
            }
        }
    }

    @Override
    public void releaseResource(Stream stream) throws IOException {
        validRpcProxyInit();
        if (stream.getProtocolType() == ProtocolType.V1) {
            rpcProxy.dropTablets(
                    clientContext.instanceId(),
                    clientContext.workspace(),
                    stream.getTable().getSchemaName(),
                    stream.getTable().getTableName(),
                    stream.getTable().getTableId(),
                    null
            );
        } else {
            rpcProxy.closeStreamV2(
                    clientContext.instanceId(),
                    clientContext.workspace(),
                    stream.getTable().getSchemaName(),
                    stream.getTable().getTableName()
            );
        }
    }

    @Override
    public void releaseResource(MultiStream multiStream, String schemaName, String tableName) throws IOException {
        ProtocolType protocolType = multiStream.getProtocolType();
        // Only V2 multi-streams exist, because createMultiStream rejects other protocols.
        Preconditions.checkArgument(protocolType == ProtocolType.V2, "multiStream only support v2.");

        MultiTable multiTable = (MultiTable) multiStream.getTable();

        validRpcProxyInit();
        try {
            rpcProxy.closeStreamV2(
                    clientContext.instanceId(),
                    clientContext.workspace(),
                    schemaName,
                    tableName
            );
        } finally {
            multiStream.getMultiTablesOptions().removeTable(schemaName, tableName);
            multiTable.removeTableSchema(schemaName, tableName);
        }
    }

    @Override
    public ClientContext getClientContext() {
        return clientContext;
    }

    @Override
    public Stream createStream(String schemaName, String tableName, Integer tabletNum, Options options) throws IOException {
        LOG.info("start to create stream for schema [{}.{}] extra properties {}.",
                schemaName, tableName, options.getProperties());

        if (tabletNum != null) {
            // Written into a copy (build() copies the properties), so the tablet count travels
            // into this stream but not into the caller's options, often the shared Options.DEFAULT.
            options = options.toBuilder().build();
            options.getProperties().put(IGS_TABLET_NUM, tabletNum);
        }

        switch (options.getProtocolType()) {
            case V1:
                return createKuduPartialRowStream(schemaName, tableName, tabletNum, options);
            case V2:
                return createArrowRowStream(schemaName, tableName, tabletNum, options);
            default:
                throw new UnsupportedOperationException("not support createStream with unknown options protocolType. "
                        + options.getProtocolType());
        }
    }

    /**
     * V1 path: fetch table metadata, create tablets, build the stream, then wait for every tablet
     * to have a worker before connecting. Unlike the V2 path, this polling has no retry cap: it
     * loops every 2 seconds until all workers are assigned, or until the thread is interrupted,
     * which surfaces as an IOException.
     */
    private Stream createKuduPartialRowStream(String schemaName, String tableName, Integer tabletNum, Options options) throws IOException {
        validRpcProxyInit();
        IGSTableMeta igsTableMeta = rpcProxy.getTableMeta(
                clientContext.clientId(),
                clientContext.instanceId(),
                clientContext.workspace(),
                schemaName,
                tableName
        );

        // The table metadata carries the instance id, which is stored in the context once, before
        // the tablet call that uses clientContext.instanceId().
        refreshInstanceId(igsTableMeta.getInstanceId());
        CZTable czTable = new CZTable(igsTableMeta);
        rpcProxy.createTablet(
                clientContext.instanceId(),
                clientContext.workspace(),
                czTable,
                tabletNum
        );

        // ACID tables do not support background flushing; fall back to sync flushing.
        if (igsTableMeta.getTableType() == Ingestion.IGSTableType.ACID
                && options.getFlushMode() == FlushMode.AUTO_FLUSH_BACKGROUND) {
            LOG.warn("acid table not support flushMode with AUTO_FLUSH_BACKGROUND. reset to AUTO_FLUSH_SYNC.");
            options = options.toBuilder()
                    .withFlushMode(FlushMode.AUTO_FLUSH_SYNC)
                    .build();
        }

        // The stream is built with the possibly downgraded options, so an ACID table never runs
        // with background flushing.
        CZStream stream = new CZStream(this, czTable, options);

        // wait until every tablet has a worker assigned
        List<Tuple2<String, Integer>> workers;
        boolean waitForLoaded;
        int retryTime = 0;
        do {
            workers = rpcProxy.getMutateWorkers(
                    clientContext.instanceId(),
                    czTable.getTableId(),
                    schemaName,
                    tableName,
                    clientContext.igsConnectMode()
            );

            // A null or empty host in a worker entry means its tablet is not loaded yet, so the
            // whole list is fetched again.
            waitForLoaded = workers.stream().anyMatch(w -> w._1 == null || w._1.length() == 0);
            if (waitForLoaded) {
                LOG.info("sleep & retry to get all tablet loaded. times {}", ++retryTime);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ite) {
                    throw new IOException(ite);
                }
            }
        } while (waitForLoaded);

        // user-defined worker addresses override the ones returned by the controller
        if (clientContext.workerAddrs() != null && !clientContext.workerAddrs().isEmpty()) {
            LOG.info("User define worker address {}. overwrite which get from controller.", clientContext.workerAddrs());
            // The fetched list is emptied and refilled in place with the configured addresses.
            workers.clear();
            for (Pair<String, Integer> pair : clientContext.workerAddrs()) {
                String host = pair.getFirst();
                // A configured address without a port becomes port -1.
                int port = pair.getSecond() != null ? pair.getSecond() : -1;
                workers.add(new Tuple2<>(host, port));
            }
        }
        // Connections open only after the worker list is final, whether it came from the server or
        // from the override.
        stream.getSession().initRpcConnection(workers);

        return stream;
    }

    /**
     * V2 path: one call creates the server-side stream or returns the existing one, with its Arrow
     * table metadata. After that, flush mode is adjusted for ACID tables and route workers are
     * resolved with a bounded wait.
     */
    private Stream createArrowRowStream(String schemaName, String tableName, Integer tabletNum, Options options) throws IOException {
        validRpcProxyInit();
        ArrowIGSTableMeta igsTableMeta = rpcProxy.createOrGetStreamV2(
                clientContext.instanceId(),
                clientContext.workspace(),
                schemaName,
                tableName,
                tabletNum
        );

        refreshInstanceId(igsTableMeta.getInstanceId());

        // ACID tables do not support background flushing; fall back to sync flushing.
        if (igsTableMeta.getTableType() == Ingestion.IGSTableType.ACID
                && options.getFlushMode() == FlushMode.AUTO_FLUSH_BACKGROUND) {
            LOG.warn("acid table not support flushMode with AUTO_FLUSH_BACKGROUND. reset to AUTO_FLUSH_SYNC.");
            options = options.toBuilder()
                    .withFlushMode(FlushMode.AUTO_FLUSH_SYNC)
                    .build();
        }

        ArrowTable arrowTable = new ArrowTable(igsTableMeta);
        // The Arrow stream is created before its workers are known; its session is connected right
        // after.
        ArrowStream stream = new ArrowStream(this, arrowTable, options);

        List<Tuple2<String, Integer>> workers = getRouteWorkers(schemaName, tableName, tabletNum);
        stream.getSession().initRpcConnection(workers);

        return stream;
    }

    /**
     * Convenience overload that polls through the shared proxy.
     */
    private List<Tuple2<String, Integer>> getRouteWorkers(String schemaName, String tableName, Integer tabletNum)
            throws IOException {
        return getRouteWorkers(schemaName, tableName, tabletNum, rpcProxy);
    }

    /**
     * Polls route workers every 2 seconds until every entry has a host, or until the retry limit
     * is passed. With the default limit of 450, the loop keeps going while retryTime <= 450, so it
     * gives up after the 451st sleep, roughly 15 minutes, and then throws. Worker overrides from
     * the context are applied only to a complete list.
     */
    private List<Tuple2<String, Integer>> getRouteWorkers(String schemaName, String tableName, Integer tabletNum, RpcProxy proxy)
            throws IOException {
        List<Tuple2<String, Integer>> workers;
        boolean waitForLoaded;
        int retryTime = 0;
        int maxRetryTimes = getClientContext().getConfigure().getInt(Constant.GET_WORKER_MAX_RETRY_TIMES, 450);
        do {
            workers = proxy.getRouteWorkers(
                    clientContext.instanceId(),
                    clientContext.workspace(),
                    schemaName,
                    tableName,
                    clientContext.igsConnectMode()
            );

            waitForLoaded = workers.stream().anyMatch(w -> w._1 == null || w._1.length() == 0);
            if (waitForLoaded) {
                LOG.info("sleep & retry to get all tablet loaded for table {}.{}. times {}", schemaName, tableName, ++retryTime);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ite) {
                    throw new IOException(ite);
                }

                // On retries 15, 30, 45 and so on, the stream is requested again. This call goes
                // through this client's own createOrGetStreamV2, not through the proxy passed in.
                if (retryTime % 15 == 0) {
                    // every 15 retries, issue createOrGetStreamV2 again for the table
                    createOrGetStreamV2(
                            clientContext.instanceId(),
                            clientContext.workspace(),
                            schemaName,
                            tableName,
                            tabletNum
                    );
                }
            }
        } while (waitForLoaded && retryTime <= maxRetryTimes);

        // Reached only when the retry limit ran out while some tablet still had no worker.
        if (waitForLoaded) {
            throw new IOException(String.format("tablet loaded failed & getRouteWorkers failed reach max retry %s times.", maxRetryTimes));
        }

        if (clientContext.workerAddrs() != null && !clientContext.workerAddrs().isEmpty()) {
            LOG.info("User define worker address {}. overwrite which get from controller.", clientContext.workerAddrs());
            workers.clear();
            for (Pair<String, Integer> pair : clientContext.workerAddrs()) {
                String host = pair.getFirst();
                int port = pair.getSecond() != null ? pair.getSecond() : -1;
                workers.add(new Tuple2<>(host, port));
            }
        }
        return workers;
    }

    /**
     * Initialises every table of a multi-stream in parallel and returns each table's worker list.
     * One task per table runs on the internal pool. The first failure is kept, and later tasks
     * skip their work but still count down. The caller waits on the latch for at most 10 minutes.
     * Per-thread proxies are then closed, and the pool is shut down only when closeParallelPool is
     * set.
     */
    private Map<TableIdentifier, List<Tuple2<String, Integer>>> initMultiStreams(
            MultiTable multiTable, MultiTablesOptions options, Integer parallelism, boolean closeParallelPool)
            throws IOException {
        // Concurrent because pool tasks insert into it from different threads.
        Map<TableIdentifier, List<Tuple2<String, Integer>>> tableWorkers = new ConcurrentHashMap<>();
        AtomicReference<Throwable> exception = new AtomicReference<>();
        // One count per table. Every task path, whether skipped, failed or successful, counts down
        // exactly once, so the wait ends as soon as all tasks have run.
        CountDownLatch latch = new CountDownLatch(options.getAllTableIdentifiers().size());

        // A null parallelism means one thread per table, and explicit values are raised to at
        // least 1. The pool size is then clamped to 8..64, so 200 tables with null parallelism
        // give 64 threads.
        int executorParallel = (parallelism == null)
                ? options.getAllTableIdentifiers().size()
                : Math.max(parallelism, 1);

        initInternalExecutorService(executorParallel);

        // Keyed by thread id, so a pool thread that runs several tables reuses one proxy instead
        // of opening one per table.
        Map<Long, RpcProxy> threadLocalMap = new ConcurrentHashMap<>();
        long startTimeMs = System.currentTimeMillis();
        for (TableIdentifier identifier : options.getAllTableIdentifiers()) {
            executorService.execute(() -> {
                // Once any table has failed, remaining tasks only count down and return.
                if (exception.get() != null) {
                    latch.countDown();
                    return;
                }
                long startInternalTimeMs = System.currentTimeMillis();
                String schemaName = identifier.schemaName;
                String tableName = identifier.tableName;
                LOG.info("start to init table {}.{}", schemaName, tableName);

                // create internal rpc proxy, one per worker thread
                long threadId = Thread.currentThread().getId();
                // If proxy creation fails, the mapping function returns null, so nothing is stored
                // and the error is recorded as the batch failure.
                RpcProxy internalProxy = threadLocalMap.computeIfAbsent(
                        threadId,
                        id -> {
                            try {
                                return createRpcProxy();
                            } catch (IOException e) {
                                LOG.error("failed to init internal proxy with {}.{}: {}", schemaName, tableName, e);
                                exception.compareAndSet(null, e);
                                return null;
                            }
                        });

                if (exception.get() != null || internalProxy == null) {
                    latch.countDown();
                    return;
                }

                try {
                    // The tablet count comes from the per-table entry in the multi-table options.
                    int tabletNum = options.getTabletNum(schemaName, tableName);
                    ArrowIGSTableMeta igsTableMeta = internalProxy.createOrGetStreamV2(
                            clientContext.instanceId(),
                            clientContext.workspace(),
                            schemaName,
                            tableName,
                            tabletNum
                    );
                    refreshInstanceId(igsTableMeta.getInstanceId());
                    // Registers the table's Arrow schema in the shared MultiTable so the stream
                    // can encode rows for it.
                    multiTable.addSchema(igsTableMeta);
                    LOG.info("created stream for table {}.{} cost {} ms",
                            schemaName, tableName, System.currentTimeMillis() - startInternalTimeMs);

                    // Worker polling uses this thread's proxy; only its periodic re-request goes
                    // through the client.
                    List<Tuple2<String, Integer>> workers = getRouteWorkers(schemaName, tableName, tabletNum, internalProxy);
                    tableWorkers.put(identifier, workers);
                    LOG.info("end to init table {}.{} cost {} ms",
                            schemaName, tableName, System.currentTimeMillis() - startInternalTimeMs);
                } catch (Throwable t) {
                    LOG.error("failed to init table {}.{}: {}", schemaName, tableName, t);
                    // compareAndSet keeps the first failure; later ones are only logged.
                    exception.compareAndSet(null, t);
                } finally {
                    latch.countDown();
                }
            });
        }

        // When a task has already failed, its cause is reported instead of the generic timeout or
        // interruption message.
        Function<IOException, IOException> preferTaskFailure = e -> {
            if (exception.get() != null) {
                return new IOException(exception.get());
            } else {
                return e;
            }
        };

        try {
            // A false result means some tasks had not counted down within 10 minutes.
            if (!latch.await(10, TimeUnit.MINUTES)) {
                String errMsg = String.format("create multi stream failed to wait latch with init size %s reverse size %s.",
                        options.getAllTableIdentifiers().size(), latch.getCount());
                LOG.error(errMsg);
                throw preferTaskFailure.apply(new IOException(errMsg));
            }
        } catch (InterruptedException ex) {
            String errMsg = String.format("create multi stream timeout with init size %s reverse size %s.",
                    options.getAllTableIdentifiers().size(), latch.getCount());
            LOG.error(errMsg);
            throw preferTaskFailure.apply(new IOException(errMsg, ex));
        } finally {
            // createMultiStream passes true, so its pool is torn down after one build.
            // batchAppendStream passes false so the pool is reused across batches until close().
            if (closeParallelPool) {
                closeInternalExecutorService();
            }

            // Every per-thread proxy is closed, each with a 500 ms wait and in parallel. Close
            // errors are dropped so they cannot hide the main result.
            threadLocalMap.values().stream()
                    .parallel()
                    .forEach(rpcProxy -> {
                        try {
                            rpcProxy.close(500);
                        } catch (IOException ioe) {
                            // ignore
                        }
                    });
        }

        LOG.info("parallel to init stream cost {} ms", System.currentTimeMillis() - startTimeMs);

        // Reached after all tasks counted down; any recorded task failure still fails the whole
        // build.
        if (exception.get() != null) {
            throw new IOException(exception.get());
        }
        return tableWorkers;
    }

    @Override
    public MultiStream createMultiStream(MultiTablesOptions multiTablesOptions, Options options) throws IOException {
        LOG.info("start to create multi stream with extra properties {}.", options.getProperties());
        Preconditions.checkArgument(options.getProtocolType() == ProtocolType.V2, "multiStream only support protocolType with V2.");

        // Size passed to MultiTable, read from the options' configuration with a default of 1024.
        int maximumSize = options.getConfigure().getInt(Constant.MULTI_TABLE_CACHE_SIZE, 1024);
        MultiTable multiTable = new MultiTable(maximumSize);
        Map<TableIdentifier, List<Tuple2<String, Integer>>> tableWorkers = initMultiStreams(multiTable, multiTablesOptions, null, true);

        // multi table streams do not support background flushing; fall back to sync flushing.
        if (options.getFlushMode() == FlushMode.AUTO_FLUSH_BACKGROUND) {
            LOG.warn("multi table not support flushMode with AUTO_FLUSH_BACKGROUND. reset to AUTO_FLUSH_SYNC.");
            options = options.toBuilder()
                    .withFlushMode(FlushMode.AUTO_FLUSH_SYNC)
                    .build();
        }

        MultiStream multiStream = new MultiStreamImpl(this, multiTable, multiTablesOptions, options);
        // A HashSet of (host, port) pairs, so a worker shared by many tables is connected once.
        Set<Tuple2<String, Integer>> workerSet = new HashSet<>();
        for (List<Tuple2<String, Integer>> list : tableWorkers.values()) {
            workerSet.addAll(list);
        }
        multiStream.getSession().initRpcConnection(new ArrayList<>(workerSet));
        return multiStream;
    }

    @Override
    public MultiStream appendStream(MultiStream multiStream, String schemaName, String tableName) throws IOException {
        validRpcProxyInit();
        Preconditions.checkArgument(multiStream.getSession().getOptions().getProtocolType() == ProtocolType.V2,
                "multiStream only support protocolType with V2.");

        List<Tuple2<String, Integer>> workers;
        MultiTable multiTable = (MultiTable) multiStream.getTable();

        // The tablet count is looked up in the multi-stream's own options for this table.
        int tabletNum = multiStream.getMultiTablesOptions().getTabletNum(schemaName, tableName);
        ArrowIGSTableMeta igsTableMeta = rpcProxy.createOrGetStreamV2(
                clientContext.instanceId(),
                clientContext.workspace(),
                schemaName,
                tableName,
                tabletNum
        );

        refreshInstanceId(igsTableMeta.getInstanceId());
        multiTable.addSchema(igsTableMeta);
        workers = getRouteWorkers(schemaName, tableName, tabletNum);
        multiStream.getSession().initRpcConnection(workers);
        return multiStream;
    }

    @Override
    public MultiStream batchAppendStream(MultiStream multiStream, MultiTablesOptions newTableOptions, Integer parallelism)
            throws IOException {
        MultiTable multiTable = (MultiTable) multiStream.getTable();
        Map<TableIdentifier, List<Tuple2<String, Integer>>> tableWorkers = initMultiStreams(multiTable, newTableOptions, parallelism, false);

        Set<Tuple2<String, Integer>> workerSet = new HashSet<>();
        for (List<Tuple2<String, Integer>> list : tableWorkers.values()) {
            workerSet.addAll(list);
        }

        multiStream.getSession().initRpcConnection(new ArrayList<>(workerSet));
        multiStream.getMultiTablesOptions().mergeFrom(newTableOptions);
        return multiStream;
    }

    @Override
    public BulkLoadStream createBulkLoadStream(String schemaName, String tableName, BulkLoadOptions options)
            throws IOException {
        validRpcProxyInit();
        BulkLoadMetaData metaData = rpcProxy.createBulkLoadStreamV2(
                clientContext.instanceId(),
                clientContext.workspace(),
                schemaName,
                tableName,
                options);

        refreshInstanceId(metaData.getInstanceId());
        return new BulkLoadStreamImpl(this, metaData);
    }

    @Override
    public BulkLoadStream getBulkLoadStream(String schemaName, String tableName, String streamId) throws IOException {
        validRpcProxyInit();
        BulkLoadMetaData metaData = rpcProxy.getBulkLoadStreamV2(
                clientContext.instanceId(),
                clientContext.workspace(),
                schemaName,
                tableName,
                streamId,
                true);

        refreshInstanceId(metaData.getInstanceId());
        return new BulkLoadStreamImpl(this, metaData);
    }

    @Override
    public BulkLoadMetaData getBulkLoadStreamMetaData(String schemaName, String tableName, String streamId)
            throws IOException {
        validRpcProxyInit();
        BulkLoadMetaData metaData = rpcProxy.getBulkLoadStreamV2(
                clientContext.instanceId(),
                clientContext.workspace(),
                schemaName,
                tableName,
                streamId,
                false);
        refreshInstanceId(metaData.getInstanceId());
        return metaData;
    }

    @Override
    public <T extends AbstractMessage, R extends AbstractMessage> CompletableFuture<R> rpcProxyCallAsync(
            Ingestion.MethodEnum method, T request) throws IOException {
        validRpcProxyInit();
        return rpcProxy.rpcProxyCallAsync(method, request);
    }

    @Override
    public CompletableFuture<String> dummyValidAsync(String request) throws IOException {
        validRpcProxyInit();
        return rpcProxy.dummyValidAsync(request);
    }

    /**
     * Builds a proxy from the context and its router mode and opens it. If opening fails, the
     * half-built proxy is closed, and any close error is only logged, before the original
     * exception is rethrown. Java's precise rethrow lets the catch of Exception still declare only
     * IOException.
     */
    private RpcProxy createRpcProxy() throws IOException {
        RpcProxy proxy = RpcProxy.Builder.build(clientContext, clientContext.igsRouterMode());
        try {
            proxy.open();
            return proxy;
        } catch (Exception e) {
            if (proxy != null) {
                try {
                    proxy.close();
                } catch (Exception ce) {
                    LOG.warn("fallback rpc proxy init to close rpc proxy failed.", ce);
                }
            }
            throw e;
        }
    }

    /**
     * Synchronized so concurrent first calls create one shared proxy. If creation throws,
     * initialized stays false, so the next call tries again.
     */
    private synchronized void validRpcProxyInit() throws IOException {
        if (initialized) {
            return;
        }
        if (rpcProxy == null) {
            rpcProxy = createRpcProxy();
        }
        initialized = true;
    }

    /**
     * Writes the server-reported instance id into the context only when no "instanceId" property
     * exists, so the first reply decides and later ones are ignored. The context is then asked to
     * refresh its derived values from its own properties.
     */
    private void refreshInstanceId(long instanceId) {
        if (!clientContext.getProperties().containsKey("instanceId")) {
            LOG.info("reset instanceId from {} to {}", clientContext.instanceId(), instanceId);
            clientContext.getProperties().put("instanceId", instanceId);
            clientContext.refreshAll(clientContext);
        }
    }
}
