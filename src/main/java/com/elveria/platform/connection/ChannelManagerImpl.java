/*
 * Keeps the gRPC channels a client streams over and hands them out in round-robin order. Each
 * channel is wrapped in a RequestStreamObserver produced by a caller-supplied init callback. The
 * build and rebuild paths change the host list and the observer list together while holding lock.
 * rebuildChannels swaps in a new host set and parks the old observers in a queue; a background
 * sweep drains it and cancels each observer once its reference count reaches zero.
 * validChannelActiveWithMaxRetry waits for an inactive channel to change state and puts a fresh
 * observer in its slot; reconnect bookkeeping comes from the superclass.
 */
package com.elveria.platform.connection;

import com.elveria.platform.client.RequestStreamObserver;
import com.elveria.platform.util.Pair;

import cz.shade.com.google.common.base.Preconditions;
import cz.shade.com.google.common.util.concurrent.ThreadFactoryBuilder;
import cz.shade.io.grpc.ConnectivityState;
import cz.shade.io.grpc.ManagedChannel;
import cz.shade.io.grpc.ManagedChannelBuilder;
import cz.shade.scala.Tuple2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelManagerImpl<T> extends AbstractReconnectSupport implements ChannelManager<T> {
    private static final Logger LOG = LoggerFactory.getLogger(ChannelManagerImpl.class);
    /**
     * Guards the two lists, the index and the cleaner service; validChannelActiveWithMaxRetry also
     * waits on its monitor for a state-change callback.
     */
    private final Object lock = new Object();

    private final List<RequestStreamObserver<T>> streamObservers = new ArrayList<>();
    /**
     * Gets an entry for every channel built, while streamObservers gets one only for a non-null
     * observer. An index therefore names the same channel in both lists only while each callback
     * returned an observer.
     */
    private final List<Pair<String, Integer>> hostPorts = new ArrayList<>();
    /**
     * Holds batches of replaced observers until their reference counts reach zero. It is a
     * concurrent queue because the sweep thread polls it without taking lock.
     */
    private final Queue<ExpireCleaner> cleanerQueue = new LinkedBlockingQueue<>();

    private ScheduledExecutorService cleanerService;
    private final AtomicInteger index = new AtomicInteger(0);

    protected ChannelManagerImpl() {
    }

    @Override
    public ChannelData<T> getChannel() throws IOException {
        // Blocks first while a reconnect is marked, so no channel is handed out mid-reconnect and
        // a recorded reconnect failure is thrown here.
        waitOnNoInReconnect();
        synchronized (lock) {
            // Round-robin over the observers. With 3 observers the indexes run 0, 1, 2, 0, and so
            // on; with none the index stays 0.
            int rpcIndex = index
                    .getAndUpdate(operand -> operand >= streamObservers.size() - 1 ? 0 :
                            operand + 1);
            // With nothing built yet, this get(0) throws IndexOutOfBoundsException.
            Pair<String, Integer> hostPort = this.hostPorts.get(rpcIndex);
            RequestStreamObserver<T> observer = null;
            // When no observer exists, the returned data carries a null observer, which
            // validChannelActiveWithMaxRetry cannot work with.
            if (rpcIndex < streamObservers.size()) {
                observer = this.streamObservers.get(rpcIndex);
                // Raises the reference count that the expiry sweep checks, so a handed-out
                // observer is not cancelled after a rebuild while that count stays above zero.
                observer.retain();
            }
            return ChannelData.of(rpcIndex, hostPort, observer);
        }
    }

    @Override
    public boolean buildChannelInternal(
            ChannelOptions channelOptions,
            String host,
            Integer port,
            InitCallback<T> callback) {
        synchronized (lock) {
            return multiBuildChannelInternal(channelOptions, host, port, callback);
        }
    }

    @Override
    public void rebuildChannels(
            ChannelOptions channelOptions,
            List<Tuple2<String, Integer>> hostPorts,
            InitCallback<T> callback) {
        Preconditions.checkArgument(hostPorts != null && hostPorts.size() > 0,
                "rebuildChannels need hostPorts is not empty.");
        synchronized (lock) {
            // The sweep thread is created on the first rebuild, since only a rebuild puts
            // observers in the queue. It first runs after 30 s and then every 60 s.
            if (cleanerService == null) {
                cleanerService = Executors
                        .newScheduledThreadPool(
                                1,
                                new ThreadFactoryBuilder().setNameFormat("cleanerService-%d").setDaemon(true).build()
                        );
                cleanerService
                        .scheduleAtFixedRate(() -> {
                            // Drains every queued batch, cancels unreferenced observers and
                            // re-queues the survivors as one batch. Example: batches of 2 and 3
                            // observers with one still referenced leave a single batch of 1.
                            if (!cleanerQueue.isEmpty()) {
                                List<RequestStreamObserver<T>> remain = new ArrayList<>();
                                while (!cleanerQueue.isEmpty()) {
                                    ExpireCleaner cleaner = cleanerQueue.poll();
                                    remain.addAll(cleaner.call());
                                }
                                if (!remain.isEmpty()) {
                                    cleanerQueue.offer(new ExpireCleaner(remain));
                                }
                            }
                        }, 30 * 1000L, 60 * 1000L, TimeUnit.MILLISECONDS);
            }

            // The cleaner copies the list in its constructor, so clearing the live list next does
            // not empty the parked batch.
            this.cleanerQueue.offer(new ExpireCleaner(this.streamObservers));
            this.streamObservers.clear();
            this.hostPorts.clear();
            // Restarting at 0 keeps the index inside the new, possibly shorter, lists.
            this.index.set(0);
            for (Tuple2<String, Integer> hostPort : hostPorts) {
                String host = hostPort._1;
                Integer port = hostPort._2;
                multiBuildChannelInternal(
                        channelOptions,
                        host,
                        port,
                        callback
                );
            }
        }
    }

    private boolean multiBuildChannelInternal(
            ChannelOptions channelOptions,
            String host,
            Integer port,
            InitCallback<T> callback) {
        // Multi mode opens channelNum channels per host, with 0 or a negative count raised to 1;
        // single mode opens one. Example: multi mode with channelNum 4 gives four channels and
        // four host entries for the same host.
        final int times = channelOptions.multiEnable() ? Math.max(channelOptions.channelNum(), 1) : 1;
        // 单连接，且就存在，不需要重新再创建
        if (!channelOptions.multiEnable() && this.hostPorts.contains(new Pair<>(host, port))) {
           // Reached only in single mode when an equal Pair is already present; in multi mode each
           // call adds more channels.
           return false;
        }
        ManagedChannel channel;
        for (int i = 0; i < times; i++) {
            channel = null;
            // A null or -1 port means host is used as a full target string rather than a host and
            // port pair.
            if (port != null && port != -1) {
                // Keepalive pings go every 600 s even without active calls, and the transport is
                // dropped if a ping goes unanswered for 180 s.
                channel = ManagedChannelBuilder.forAddress(host, port).usePlaintext()
                        .enableRetry()
                        .keepAliveTime(600, TimeUnit.SECONDS)
                        .keepAliveTimeout(180, TimeUnit.SECONDS)
                        .keepAliveWithoutCalls(true)
                        .build();
            } else {
                channel = ManagedChannelBuilder.forTarget(host).usePlaintext()
                        .enableRetry()
                        .keepAliveTime(600, TimeUnit.SECONDS)
                        .keepAliveTimeout(180, TimeUnit.SECONDS)
                        .keepAliveWithoutCalls(true).build();
            }

            this.hostPorts.add(new Pair<>(host, port));
            if (callback != null) {
                RequestStreamObserver<T> observer = callback.call(channel);
                if (observer != null) {
                    this.streamObservers.add(observer);
                    // The observer now owns the channel, so it must not be shut down below.
                    channel = null;
                }
            }
            if (channel != null) {
                // A channel without an observer is never used again.
                channel.shutdown();
            }
            LOG.info("start to buildChannelInternal with {}:{}", host, port);
        }
        // True whenever the channels were built, even if no callback produced an observer.
        return true;
    }

    /**
     * CONNECTING and READY count as usable; IDLE, TRANSIENT_FAILURE and SHUTDOWN send the channel
     * through the retry loop.
     */
    private final Set<ConnectivityState> activeStateSet = new HashSet<ConnectivityState>() {
        {
            add(ConnectivityState.CONNECTING);
            add(ConnectivityState.READY);
        }
    };

    @Override
    public ChannelData<T> validChannelActiveWithMaxRetry(ChannelData<T> channelData, int maxRetry,
            InitCallback<T> callback) throws IOException {
        AtomicReference<Throwable> throwable = new AtomicReference<>();
        ManagedChannel channel = channelData.streamObserver.getChannel();
        // Passing false reads the state without starting a connection; the later getState(true)
        // asks an idle channel to connect.
        ConnectivityState connectState = channel.getState(false);
        // Each pass that finds the channel still inactive costs one retry. With maxRetry 0 the
        // loop is skipped, and an inactive channel throws at once below.
        while (!activeStateSet.contains(connectState) && maxRetry > 0) {
            LOG.warn("get uncaught channel {} connectivity state {}.", channelData.hostPort, connectState);
            synchronized (lock) {
                if (!activeStateSet.contains((connectState = channel.getState(true)))) {
                    // Fires on the next change away from the state just read. It re-runs the init
                    // callback on the same channel, puts the new observer into this rpcIndex slot
                    // and wakes the waiting thread.
                    channel.notifyWhenStateChanged(connectState, () -> {
                        synchronized (lock) {
                            try {
                                RequestStreamObserver<T> observer = callback.call(channel);
                                if (observer != null && channelData.rpcIndex < streamObservers.size()) {
                                    streamObservers.get(channelData.rpcIndex).replaceWithNew(observer);
                                }
                            } catch (Throwable t) {
                                throwable.set(t);
                            } finally {
                                lock.notify();
                            }
                        }
                    });

                    try {
                        // Waiting releases lock so the callback can enter its synchronized block.
                        // After 5 s the loop re-checks the state even if no change fired.
                        lock.wait(5000L);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }

                    if (throwable.get() != null) {
                        throw new IOException(throwable.get());
                    }
                    maxRetry--;
                    connectState = channel.getState(false);
                }
            }
        }
        if (!activeStateSet.contains(connectState)) {
            throw new IOException(String
                    .format("valid channel max retry times with connectivity state %s.", connectState));
        }
        // Reports a callback failure from the last pass even when the channel ended up active.
        if (throwable.get() != null) {
            throw new IOException(throwable.get());
        }
        return channelData;
    }

    /**
     * Single use: call empties and drops its list, so each batch is read once and the survivors go
     * into a new cleaner.
     */
    private class ExpireCleaner {

        private List<RequestStreamObserver<T>> streamObservers = new ArrayList<>();

        public ExpireCleaner(List<RequestStreamObserver<T>> streamObservers) {
            this.streamObservers.addAll(streamObservers);
        }

        public List<RequestStreamObserver<T>> call() {
            List<RequestStreamObserver<T>> remain = new ArrayList<>();
            this.streamObservers.forEach(
                    observer -> {
                        // An observer whose count is zero or less is cancelled; any other is
                        // returned to be checked in a later sweep.
                        if (observer.refCnt() <= 0) {
                            observer.onCancel();
                            LOG.info("RequestStreamObserver expire clean success with {}", observer);
                        } else {
                            remain.add(observer);
                        }
                    }
            );
            this.streamObservers.clear();
            this.streamObservers = null;
            return remain;
        }

        @Override
        public String toString() {
            return "ExpireCleaner{" +
                    "streamObservers=" + streamObservers +
                    '}';
        }
    }

    @Override
    public void close(long wait_time_ms) {
        LOG.info("ChannelManager close called...");

        // Stops the reconnect worker first, then the sweep thread, so neither runs while the
        // observers below are closed. Each of these steps may take up to wait_time_ms.
        super.close(wait_time_ms);
        if (cleanerService != null) {
            cleanerService.shutdown();
            try {
                boolean closed = cleanerService.awaitTermination(wait_time_ms, TimeUnit.MILLISECONDS);
                if (!closed) {
                    cleanerService.shutdownNow();
                }
            } catch (Throwable ignore) {}
        }
        // Live observers get a graceful completion, while parked ones are cancelled whatever their
        // reference counts.
        for (RequestStreamObserver<T> streamObserver : this.streamObservers) {
            streamObserver.onCompleted(wait_time_ms);
        }
        for (ExpireCleaner cleaner : cleanerQueue) {
            cleaner.streamObservers.forEach(sob -> sob.onCancel(wait_time_ms));
        }

        this.index.set(0);
        this.streamObservers.clear();
        this.cleanerQueue.clear();
        this.hostPorts.clear();
        LOG.info("ChannelManager close success.");
    }
}
