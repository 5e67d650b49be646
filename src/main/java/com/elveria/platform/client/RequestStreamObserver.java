package com.elveria.platform.client;

import cz.shade.io.grpc.ManagedChannel;
import cz.shade.io.grpc.Status;
import cz.shade.io.grpc.stub.StreamObserver;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The request side of one bidirectional call on its own channel. The reference count is the number
 * of holders: ChannelManager.getChannel retains it for each send, and the session releases it when
 * that request's answer (or failure) comes back. Observers that were swapped out are cancelled
 * only once the count is back to 0.
 */
public class RequestStreamObserver<T> {
    private static final Logger LOG = LoggerFactory.getLogger(RequestStreamObserver.class);

    private final AtomicInteger refCnt = new AtomicInteger();
    private volatile ManagedChannel channel;
    private volatile StreamObserver<T> observer;

    public RequestStreamObserver(ManagedChannel channel, StreamObserver<T> observer) {
        this.channel = channel;
        this.observer = observer;
    }

    public void retain() {
        refCnt.incrementAndGet();
    }

    public void release() {
        refCnt.decrementAndGet();
    }

    public int refCnt() {
        return refCnt.get();
    }

    public ManagedChannel getChannel() {
        return channel;
    }

    /**
     * Callers serialize sends by locking on this object.
     */
    public void onNext(T value) {
        StreamObserver<T> call = observer;
        beforeSend(call, value);
        call.onNext(value);
    }

    /**
     * Runs before each send with the call the value goes out on.
     */
    protected void beforeSend(StreamObserver<T> call, T value) {
    }

    /**
     * Takes over the call (and channel) of another observer opened for the same channel, keeping
     * this object and its count in place; the call it had is cancelled.
     */
    public void replaceWithNew(RequestStreamObserver<T> other) {
        StreamObserver<T> old = this.observer;
        this.observer = other.observer;
        this.channel = other.channel;
        cancel(old);
    }

    public void onCancel() {
        onCancel(0);
    }

    public void onCancel(long waitMs) {
        cancel(observer);
        shutdown(waitMs);
    }

    /**
     * Half-closes the call and lets the channel finish what it has in flight for up to waitMs.
     */
    public void onCompleted(long waitMs) {
        try {
            observer.onCompleted();
        } catch (Throwable t) {
            LOG.warn("complete request stream failed.", t);
        }
        shutdown(waitMs);
    }

    private void cancel(StreamObserver<T> call) {
        try {
            call.onError(Status.CANCELLED.withDescription("request stream cancelled").asRuntimeException());
        } catch (Throwable t) {
            LOG.warn("cancel request stream failed.", t);
        }
    }

    private void shutdown(long waitMs) {
        channel.shutdown();
        try {
            if (!channel.awaitTermination(waitMs, TimeUnit.MILLISECONDS)) {
                channel.shutdownNow();
            }
        } catch (InterruptedException e) {
            channel.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public String toString() {
        return "RequestStreamObserver{channel=" + channel + ", refCnt=" + refCnt + '}';
    }
}
