package com.elveria.platform.client;

import com.elveria.platform.catalyst.memory.MemorySpiller;
import com.elveria.platform.client.api.ClientContext;
import com.elveria.platform.client.api.ErrorTypeHandler;
import com.elveria.platform.client.api.FlushMode;
import com.elveria.platform.client.api.Listener;
import com.elveria.platform.client.api.Message;
import com.elveria.platform.client.api.Options;
import com.elveria.platform.client.api.RetryMode;
import com.elveria.platform.client.api.Row;
import com.elveria.platform.client.api.Stream;
import com.elveria.platform.client.message.RequestMessage;
import com.elveria.platform.client.message.ResponseMessage;
import com.elveria.platform.client.pool.AbstractRowPoolSupport;
import com.elveria.platform.client.proxy.RpcProxy;
import com.elveria.platform.common.CZException;
import com.elveria.platform.common.Constant;
import com.elveria.platform.common.NotifyScheduledExecutorService;
import com.elveria.platform.connection.ChannelManager;
import com.elveria.platform.connection.ChannelOptions;
import com.elveria.platform.flusher.Flusher;
import com.elveria.platform.flusher.buffer.Buffer;
import com.elveria.platform.flusher.task.AbstractTask;
import com.elveria.platform.metrics.MetricBase;
import com.elveria.platform.util.Util;

import cz.shade.com.google.common.util.concurrent.ThreadFactoryBuilder;
import cz.shade.io.grpc.CallOptions;
import cz.shade.io.grpc.ManagedChannel;
import cz.shade.io.grpc.stub.StreamObserver;
import cz.shade.scala.Tuple2;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What every stream session shares: a buffer filled by apply and handed to the flusher as a flush
 * task, one bidirectional call per worker channel, the answers matched to their requests by batch
 * id, retries of failed requests, reconnects when the workers report the stream unavailable, a
 * timer that flushes every flush interval (except in MANUAL_FLUSH), and flush/commit serialized
 * under one lock. Subclasses choose the request and response types and build the tasks.
 */
public abstract class AbstractSession<S extends Stream, REQ, RESP> implements Session, MemorySpiller {
    /**
     * Tries to find a usable channel before a send: each try waits up to 5 s for it to connect.
     */
    private static final int CHANNEL_ACTIVE_MAX_RETRY = 3;

    protected final Logger LOG = LoggerFactory.getLogger(getClass());

    protected final RpcProxy client;
    protected final S stream;
    protected final Options options;
    protected final String sessionId = UUID.randomUUID().toString();
    protected final Flusher flusher;
    protected Buffer currentBuffer;
    protected volatile boolean inCommit = false;

    private final ChannelManager<REQ> channelManager = new ChannelManager.Builder<REQ>().build();
    private final ChannelOptions channelOptions;
    private final CallOptions callOptions;
    private final RpcCallback<RequestMessage<REQ>, ResponseMessage<RESP>> responseCallback;
    private final RpcResponseHandler<RequestMessage<REQ>, ResponseMessage<RESP>> responseHandler;
    private final RpcRequestCallback<REQ> requestCallback;
    private final Supplier<ChannelManager.ChannelData<REQ>> channelDataSupplier;
    private final NotifyScheduledExecutorService retryThreadPool;
    private final MetricBase metrics;
    /**
     * Requests sent and not yet answered, by batch id, and how often each batch was retried.
     */
    private final Map<Long, Pending> pending = new ConcurrentHashMap<>();
    private final Map<Long, Integer> retried = new ConcurrentHashMap<>();
    private final AtomicLong requestId = new AtomicLong();
    private final AtomicInteger retryRequestCnt = new AtomicInteger();
    private final ReentrantLock commitLock = new ReentrantLock();
    private ScheduledExecutorService timer;
    private volatile Listener listener = new Listener() {
    };
    private volatile String targetHost;
    private volatile boolean initialized = false;
    private volatile boolean closed = false;

    public AbstractSession(RpcProxy client, S stream, Options options,
                           RpcCallbackFactory<RequestMessage<REQ>, ResponseMessage<RESP>> callbackFactory) {
        this.client = client;
        this.stream = stream;
        this.options = options;
        this.flusher = Flusher.Builder.build(options, bufferType());
        this.channelOptions = ChannelOptions.Builder.build(options.getConfigure());
        this.callOptions = options.getRpcCallOptions() == null ? CallOptions.DEFAULT : options.getRpcCallOptions();
        this.channelManager.init(options);
        this.responseCallback = callbackFactory.buildRpcResponseCallback(this, options);
        this.responseHandler = callbackFactory.buildResponseHandler(this);
        this.retryThreadPool = new NotifyScheduledExecutorService(1, "Session-Retry-Thread-%d");
        this.metrics = new MetricBase(options.getMetricDebugConf());
        this.requestCallback = new RpcRequestCallback<REQ>() {
            @Override
            public void setTargetHost(String host) {
                targetHost = host;
            }

            @Override
            public void onSuccess(REQ request, CompletableFuture<?> future) {
                pending.put(buildRequestMessage(request).getBatchId(), new Pending(request, future));
            }

            @Override
            public void onFailure(REQ request, CompletableFuture<?> future, Throwable t) {
                LOG.warn("session {} failed to send to {}.", sessionId, targetHost, t);
                failRequest(buildRequestMessage(request).getBatchId());
            }
        };
        this.channelDataSupplier = () -> {
            try {
                return channelManager.validChannelActiveWithMaxRetry(channelManager.getChannel(),
                        CHANNEL_ACTIVE_MAX_RETRY, this::openStream);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }

    protected Buffer.Type bufferType() {
        return Buffer.Type.DEFAULT;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public S getStream() {
        return stream;
    }

    public Options getOptions() {
        return options;
    }

    public MetricBase getMetrics() {
        return metrics;
    }

    public void bindListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Opens one call on each worker channel not open yet; the first time, it also registers the
     * reconnect (streams re-created at the controller, channels rebuilt to the workers it names)
     * and starts the flush timer.
     */
    public synchronized void initRpcConnection(List<Tuple2<String, Integer>> workers) {
        for (Tuple2<String, Integer> worker : workers) {
            channelManager.buildChannelInternal(channelOptions, worker._1, worker._2, this::openStream);
        }
        if (!initialized) {
            channelManager.registerReconnectTask(() -> channelManager.rebuildChannels(channelOptions,
                    client.rebuildIdleTablet(options, reconnectTables()), this::openStream));
            Long interval = options.getFlushInterval();
            if (options.getFlushMode() != FlushMode.MANUAL_FLUSH && interval != null && interval > 0) {
                timer = Executors.newSingleThreadScheduledExecutor(
                        new ThreadFactoryBuilder().setNameFormat("Session-Timer-%d").setDaemon(true).build());
                timer.scheduleWithFixedDelay(() -> {
                    try {
                        timerTriggerAction();
                    } catch (Throwable t) {
                        LOG.warn("session {} timer flush failed.", sessionId, t);
                    }
                }, interval, interval, TimeUnit.MILLISECONDS);
            }
            initialized = true;
        }
    }

    /**
     * The tables whose streams a reconnect re-creates.
     */
    protected List<Table> reconnectTables() {
        return Collections.singletonList(stream.getTable());
    }

    /**
     * The channel manager's callback: one call on the channel, whose answers go to the handler.
     */
    private RequestStreamObserver<REQ> openStream(ManagedChannel channel) {
        AtomicReference<StreamObserver<REQ>> call = new AtomicReference<>();
        call.set(buildStreamObserver(channel, callOptions, new StreamObserver<RESP>() {
            @Override
            public void onNext(RESP response) {
                ResponseMessage<RESP> message = buildResponseMessage(response);
                Pending request = pending.get(message.getBatchId());
                if (request == null) {
                    LOG.warn("session {} got an answer for unknown batch {}.", sessionId, message.getBatchId());
                    return;
                }
                responseHandler.handleCallback(responseCallback, buildRequestMessage(request.request), message);
            }

            @Override
            public void onError(Throwable t) {
                if (!closed) {
                    LOG.warn("session {} stream to {} failed.", sessionId, channel.authority(), t);
                }
                failCall(call.get());
            }

            @Override
            public void onCompleted() {
                failCall(call.get());
            }
        }));
        return new RequestStreamObserver<REQ>(channel, call.get()) {
            @Override
            protected void beforeSend(StreamObserver<REQ> sendCall, REQ request) {
                Pending sent = pending.get(buildRequestMessage(request).getBatchId());
                if (sent != null) {
                    sent.holder = this;
                    sent.call = sendCall;
                }
            }
        };
    }

    /**
     * A call that ended leaves its unanswered requests to the failure path.
     */
    private void failCall(StreamObserver<REQ> call) {
        if (call == null) {
            return;
        }
        for (Map.Entry<Long, Pending> entry : pending.entrySet()) {
            if (entry.getValue().call == call) {
                failRequest(entry.getKey());
            }
        }
    }

    /**
     * Answers a request that got no answer with the session's retry response (stream unavailable),
     * so it takes the same path as a failed answer; a closed session just fails it.
     */
    private void failRequest(long batchId) {
        Pending request = pending.get(batchId);
        if (request == null) {
            return;
        }
        RESP response = buildRetryResponseMessage(batchId, request.request);
        if (closed) {
            finishRequest(batchId, response, new IOException("session " + sessionId + " closed before batch " + batchId + " was answered."));
            return;
        }
        responseHandler.handleCallback(responseCallback, buildRequestMessage(request.request), buildResponseMessage(response));
    }

    /**
     * Callbacks that hand every answer to followResponse: a status code other than SUCCESS (0)
     * comes with the answer's status text as its error.
     */
    protected static <REQ, RESP> RpcCallbackFactory<RequestMessage<REQ>, ResponseMessage<RESP>> followingCallbacks(
            Function<RESP, Object> status) {
        return new RpcCallbackFactory<RequestMessage<REQ>, ResponseMessage<RESP>>() {
            @Override
            @SuppressWarnings("unchecked")
            public RpcCallback<RequestMessage<REQ>, ResponseMessage<RESP>> buildRpcResponseCallback(Session session, Options options) {
                AbstractSession<?, REQ, RESP> following = (AbstractSession<?, REQ, RESP>) session;
                return new RpcCallback<RequestMessage<REQ>, ResponseMessage<RESP>>() {
                    @Override
                    public void onSuccess(RequestMessage<REQ> request, ResponseMessage<RESP> response) {
                        following.followResponse(request, response, null);
                    }

                    @Override
                    public void onFailure(RequestMessage<REQ> request, ResponseMessage<RESP> response, Throwable t) {
                        following.followResponse(request, response, t);
                    }
                };
            }

            @Override
            public RpcResponseHandler<RequestMessage<REQ>, ResponseMessage<RESP>> buildResponseHandler(Session session) {
                return new RpcResponseHandler<RequestMessage<REQ>, ResponseMessage<RESP>>(session) {
                    @Override
                    public void handleCallback(RpcCallback<RequestMessage<REQ>, ResponseMessage<RESP>> callback,
                                               RequestMessage<REQ> request, ResponseMessage<RESP> response) {
                        if (response.getStatusCode() == 0) {
                            callback.onSuccess(request, response);
                        } else {
                            callback.onFailure(request, response,
                                    new CZException(String.valueOf(status.apply(response.getOriginal()))));
                        }
                    }
                };
            }
        };
    }

    /**
     * Follows an answer: its status goes to reportLastRpcStatus first (server token, reconnect),
     * then a success ends the request, and a failure is retried when the options allow it (retry
     * on, tries left, status among the retry statuses) or else ends the request with the error.
     */
    public void followResponse(RequestMessage<REQ> request, ResponseMessage<RESP> response, Throwable t) {
        long batchId = request.getBatchId();
        try {
            Supplier<Void> next = reportLastRpcStatus(batchId, response.getStatusCode(), request.getOriginal(),
                    response.getOriginal(), () -> () -> {
                        boolean retry = t != null && options.getRequestFailedRetryEnable()
                                && options.getRequestFailedRetryStatus().needRetry(response.getStatusCode())
                                && retryRequest(batchId, request.getOriginal(), response.getOriginal());
                        if (!retry) {
                            finishRequest(batchId, response.getOriginal(), t);
                        }
                        return null;
                    });
            if (next != null) {
                next.get();
            }
        } catch (Throwable e) {
            finishRequest(batchId, response.getOriginal(), e);
        }
    }

    /**
     * Ends a request and releases the observer it was sent on. A failure (t set) goes to the
     * options' ErrorTypeHandler and fails the request's future only when the handler terminates on
     * failure; the flusher then keeps it and rethrows it from later calls.
     */
    private void finishRequest(long batchId, RESP response, Throwable t) {
        Pending request = pending.remove(batchId);
        retried.remove(batchId);
        if (request == null) {
            return;
        }
        if (request.holder != null) {
            request.holder.release();
        }
        metrics.onRequest(t == null, System.currentTimeMillis() - request.createMs);
        if (t != null) {
            ErrorTypeHandler handler = options.getErrorTypeHandler();
            handler.onFailure(buildFailureMessage(batchId, request.request, response), t);
            if (!handler.getTerminateIfFailure()) {
                t = null;
            }
        }
        if (t == null) {
            request.future.complete(null);
        } else {
            request.future.completeExceptionally(t);
        }
    }

    /**
     * Resends a failed request through a retry task, at most the options' retry times per batch.
     * The task goes through the flusher, and the failed send's future completes so its buffer is
     * returned. Returns false when the batch may not be retried.
     */
    private boolean retryRequest(long batchId, REQ request, RESP response) {
        int maxTimes = options.getRequestFailedRetryTimes();
        int times = retried.getOrDefault(batchId, 0);
        if (closed || times >= maxTimes) {
            return false;
        }
        Pending failed = pending.remove(batchId);
        if (failed == null) {
            return false;
        }
        retried.put(batchId, times + 1);
        if (failed.holder != null) {
            failed.holder.release();
        }
        LOG.warn("session {} retries batch {} ({} of {}).", sessionId, batchId, times + 1, maxTimes);
        retryRequestCnt.incrementAndGet();
        try {
            flusher.executorTask(buildStreamTask(this, retryThreadPool, retryRequestCnt, stream.getTable(),
                    client.getClientContext(), options.getRequestFailedRetryInternalMs(), options.getRequestFailedRetryMode(),
                    request, response, channelDataSupplier, requestCallback, listener));
            failed.future.complete(null);
        } catch (IOException e) {
            retryRequestCnt.decrementAndGet();
            failed.future.completeExceptionally(e);
        }
        return true;
    }

    /**
     * Reports an answer's status to the reconnect support. While a reconnect is on, the follow-up
     * runs at once as part of it (a reconnect starts unless one is running) and null is returned;
     * otherwise the follow-up is returned for the caller to run.
     */
    public Supplier<Void> reportLastRpcStatus(long batchId, int statusCode, REQ request, RESP response,
                                              Supplier<Supplier<Void>> callback) throws IOException {
        if (channelManager.reportLastRpcStatus(statusCode)) {
            LOG.warn("session {} batch {} answered with status {}: reconnect.", sessionId, batchId, statusCode);
            channelManager.addReconnectFinishTask(callback.get(), noTaskRunning -> noTaskRunning);
            return null;
        }
        return callback.get();
    }

    /**
     * What the ErrorTypeHandler is told about a failed request. Rows are not rebuilt from an
     * encoded request here; sessions that can rebuild them override this.
     */
    protected Message buildFailureMessage(long batchId, REQ request, RESP response) {
        return new Message() {
            @Override
            public long getBatchId() {
                return batchId;
            }

            @Override
            public List<Row> getErrorRows() {
                throw new UnsupportedOperationException("rows of a failed batch are not rebuilt by " + AbstractSession.this.getClass().getSimpleName());
            }
        };
    }

    public abstract StreamObserver<REQ> buildStreamObserver(ManagedChannel channel, CallOptions callOptions,
                                                            StreamObserver<RESP> streamObserver);

    public abstract RequestMessage<REQ> buildRequestMessage(REQ request);

    public abstract ResponseMessage<RESP> buildResponseMessage(RESP response);

    public abstract RESP buildRetryResponseMessage(long requestId, REQ request);

    public abstract AbstractTask buildStreamTask(Session session, NotifyScheduledExecutorService retryThreadPool,
                                                 AtomicInteger retryRequestCnt, Table table, ClientContext context,
                                                 long internalMs, RetryMode retryMode, REQ request, RESP response,
                                                 Supplier<ChannelManager.ChannelData<REQ>> channelDataSupplier,
                                                 RpcRequestCallback<REQ> rpcRequestCallback, Listener listener);

    public abstract AbstractTask buildFlushTask(long requestId, ClientContext clientContext, Buffer buffer,
                                                Supplier<ChannelManager.ChannelData<REQ>> channelDataSupplier,
                                                RpcRequestCallback<REQ> requestCallback, Listener listener);

    public abstract void apply(Row... rows) throws IOException;

    public abstract void commitIfNeeded() throws IOException;

    /**
     * Sessions whose rows hold tracked memory override this and doSpill.
     */
    @Override
    public boolean memorySupport() {
        return false;
    }

    @Override
    public long doSpill() {
        return 0;
    }

    protected void timerTriggerAction() throws IOException {
        flush();
    }

    /**
     * Sends the current buffer, then waits until every buffer is back and every request, retries
     * included, is answered; throws the flusher's recorded failure, also one from before the waits.
     */
    public void flush() throws IOException {
        validInitialize();
        sendOneRpcMessage();
        flusher.waitOnNoBufferInFlight();
        IOException e;
        try {
            while ((e = flusher.getException().get()) == null && (retryRequestCnt.get() > 0 || !pending.isEmpty())) {
                Thread.sleep(10);
            }
        } catch (InterruptedException ite) {
            throw new IOException(ite);
        }
        if (e != null) {
            throw e;
        }
    }

    /**
     * Hands the current buffer to the flusher as one flush task; afterwards there is no current
     * buffer.
     */
    protected synchronized void sendOneRpcMessage() throws IOException {
        Buffer buffer = currentBuffer;
        if (buffer == null) {
            return;
        }
        currentBuffer = null;
        if (buffer.isEmpty()) {
            flusher.returnBuffer(buffer);
            return;
        }
        metrics.onApply(buffer.getCurrentLines());
        try {
            flusher.executorTask(buildFlushTask(requestId.incrementAndGet(), client.getClientContext(), buffer,
                    channelDataSupplier, requestCallback, listener));
        } catch (IOException e) {
            flusher.returnBuffer(buffer);
            throw e;
        }
    }

    protected void validInitialize() throws IOException {
        if (closed) {
            throw new IOException("session " + sessionId + " is closed.");
        }
        if (!initialized) {
            throw new IOException("session " + sessionId + " has no connection to its workers.");
        }
        IOException e = flusher.getException().get();
        if (e != null) {
            throw e;
        }
    }

    /**
     * Pooled rows go back to the stream's pool when the buffer holding them is reset.
     */
    protected void rowPoolSupportIfNeed(Buffer buffer) {
        if (stream instanceof AbstractRowPoolSupport && ((AbstractRowPoolSupport) stream).poolSupport()) {
            AbstractRowPoolSupport pool = (AbstractRowPoolSupport) stream;
            buffer.registerCallback(b -> {
                for (int index : b.getPooledOperationIndex()) {
                    pool.returnRowInPool(b.getOperations().get(index).getRow());
                }
            });
        }
    }

    /**
     * Flushes and commits run one at a time.
     */
    protected void runOrWaitInCommit(Util.IOAction action) throws IOException {
        commitLock.lock();
        try {
            action.run();
        } finally {
            commitLock.unlock();
        }
    }

    /**
     * Runs a commit; apply waits while it runs.
     */
    protected void commitWithLock(Util.IOAction action) throws IOException {
        commitLock.lock();
        try {
            synchronized (this) {
                inCommit = true;
            }
            action.run();
        } finally {
            synchronized (this) {
                inCommit = false;
                notifyAll();
            }
            commitLock.unlock();
        }
    }

    /**
     * Flushes what was applied (committing where the session commits), then releases the timer,
     * the flusher, the worker channels and the retry pool.
     */
    public void close() throws IOException {
        if (closed) {
            return;
        }
        Util.tryWithFinally(() -> {
            if (initialized) {
                flush();
            }
        }, () -> {
            closed = true;
            if (timer != null) {
                timer.shutdownNow();
            }
            Util.tryWithFinally(() -> flusher.close(false), () -> {
                channelManager.close(Constant.CLOSEABLE_INTERNAL_DEFAULT_WAIT_TIME_MS);
                retryThreadPool.shutdownNow();
            });
        });
    }

    private final class Pending {
        final REQ request;
        final CompletableFuture<?> future;
        volatile RequestStreamObserver<REQ> holder;
        volatile StreamObserver<REQ> call;
        final long createMs = System.currentTimeMillis();

        Pending(REQ request, CompletableFuture<?> future) {
            this.request = request;
            this.future = future;
        }
    }
}
