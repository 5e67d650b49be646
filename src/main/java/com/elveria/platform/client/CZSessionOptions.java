/*
 * Holds the settings a session reads as final fields, set once from a Builder: flush mode and
 * interval, mutation buffer limits, the error handler, the retry settings, the metrics config, the
 * gRPC call options, the protocol type and free-form properties. The Builder starts from defaults,
 * and each with-method overwrites one field and returns the same builder for chaining. build()
 * hands the builder to the private constructor, which copies the properties and wraps the copy in
 * a Configure. toBuilder() goes the other way: it loads every field into a new Builder so a caller
 * can change a few settings and build again.
 */
package com.elveria.platform.client;

import com.elveria.platform.client.api.ErrorTypeHandler;
import com.elveria.platform.client.api.FlushMode;
import com.elveria.platform.client.api.Options;
import com.elveria.platform.client.api.ProtocolType;
import com.elveria.platform.client.api.RetryMode;
import com.elveria.platform.common.Configure;
import com.elveria.platform.common.Constant;
import com.elveria.platform.metrics.MetricConf;

import cz.shade.io.grpc.CallOptions;

import java.util.Properties;

/**
 * The Options implementation. Each build() takes its own copy of the properties, so options
 * derived with toBuilder().build() never share a Properties object with their source. The
 * defaults write V2 (Arrow) streams, flushed in the background.
 */
public class CZSessionOptions implements Options {
    // Built here, never from Options.DEFAULT, which is this very instance.
    public static final Options DEFAULT_INSTANCE = new Builder().build();

    /**
     * MANUAL_FLUSH stops AbstractSession from starting its flush timer; any other mode allows it.
     */
    private final FlushMode flushMode;
    /**
     * Boxed so it can be null; AbstractSession starts the timer only when this is non-null and
     * above zero, waiting this many milliseconds between flushes.
     */
    private final Long flushInterval;
    private final int mutationBufferSpace;
    private final Integer mutationBufferMaxNum;
    private final Integer mutationBufferLinesNum;
    private final ErrorTypeHandler errorTypeHandler;
    /**
     * A failed request is resent only when this is true, its status is in
     * requestFailedRetryStatus, and it still has tries left under requestFailedRetryTimes.
     */
    private final boolean requestFailedRetryEnable;
    private final RetryMode requestFailedRetryMode;
    /**
     * Counted per batch: AbstractSession resends while its count is below this value. With 3, a
     * batch that has already been retried 0, 1 or 2 times is resent; at 3 it ends with the error.
     */
    private final int requestFailedRetryTimes;
    private final long requestFailedRetryInternalMs;
    private final boolean requestFailedRetryLogDebugEnable;
    private final RegisterStatus requestFailedRetryStatus;
    private final MetricConf metricDebugConf;
    /**
     * AbstractSession falls back to CallOptions.DEFAULT when this is null.
     */
    private final CallOptions rpcCallOptions;
    private final ProtocolType protocolType;
    private final Properties properties;
    private final Configure configure;

    private CZSessionOptions(Builder b) {
        this.flushMode = b.flushMode;
        this.flushInterval = b.flushInterval;
        this.mutationBufferSpace = b.mutationBufferSpace;
        this.mutationBufferMaxNum = b.mutationBufferMaxNum;
        this.mutationBufferLinesNum = b.mutationBufferLinesNum;
        this.errorTypeHandler = b.errorTypeHandler;
        this.requestFailedRetryEnable = b.requestFailedRetryEnable;
        this.requestFailedRetryMode = b.requestFailedRetryMode;
        this.requestFailedRetryTimes = b.requestFailedRetryTimes;
        this.requestFailedRetryInternalMs = b.requestFailedRetryInternalMs;
        this.requestFailedRetryLogDebugEnable = b.requestFailedRetryLogDebugEnable;
        this.requestFailedRetryStatus = b.requestFailedRetryStatus;
        this.metricDebugConf = b.metricDebugConf;
        this.rpcCallOptions = b.rpcCallOptions;
        this.protocolType = b.protocolType;
        // The copy is made here rather than in the Builder, so the builder's Properties is never
        // held by this instance. Properties.putAll throws NullPointerException when given null, so
        // withProperties(null) makes build() fail.
        this.properties = new Properties();
        this.properties.putAll(b.properties);
        // Configure is built over this instance's own copy, so later edits to the caller's
        // Properties object do not reach it.
        this.configure = new Configure(properties);
    }

    public static Options.Builder builder() {
        return new Builder();
    }

    @Override
    public FlushMode getFlushMode() {
        return flushMode;
    }

    @Override
    public Long getFlushInterval() {
        return flushInterval;
    }

    @Override
    public int getMutationBufferSpace() {
        return mutationBufferSpace;
    }

    @Override
    public Integer getMutationBufferMaxNum() {
        return mutationBufferMaxNum;
    }

    @Override
    public Integer getMutationBufferLinesNum() {
        return mutationBufferLinesNum;
    }

    @Override
    public ErrorTypeHandler getErrorTypeHandler() {
        return errorTypeHandler;
    }

    @Override
    public boolean getRequestFailedRetryEnable() {
        return requestFailedRetryEnable;
    }

    @Override
    public RetryMode getRequestFailedRetryMode() {
        return requestFailedRetryMode;
    }

    @Override
    public int getRequestFailedRetryTimes() {
        return requestFailedRetryTimes;
    }

    @Override
    public long getRequestFailedRetryInternalMs() {
        return requestFailedRetryInternalMs;
    }

    @Override
    public boolean getRequestFailedRetryLogDebugEnable() {
        return requestFailedRetryLogDebugEnable;
    }

    @Override
    public RegisterStatus getRequestFailedRetryStatus() {
        return requestFailedRetryStatus;
    }

    @Override
    public MetricConf getMetricDebugConf() {
        return metricDebugConf;
    }

    @Override
    public CallOptions getRpcCallOptions() {
        return rpcCallOptions;
    }

    @Override
    public ProtocolType getProtocolType() {
        return protocolType;
    }

    @Override
    @Deprecated
    public Properties getProperties() {
        // Returns this instance's copy, not the object that was passed to the builder.
        return properties;
    }

    @Override
    public Configure getConfigure() {
        return configure;
    }

    @Override
    public Options.Builder toBuilder() {
        // Every field is carried over, so new Builder values apply only to the settings a caller
        // changes afterwards.
        Builder b = new Builder();
        b.flushMode = flushMode;
        b.flushInterval = flushInterval;
        b.mutationBufferSpace = mutationBufferSpace;
        b.mutationBufferMaxNum = mutationBufferMaxNum;
        b.mutationBufferLinesNum = mutationBufferLinesNum;
        b.errorTypeHandler = errorTypeHandler;
        b.requestFailedRetryEnable = requestFailedRetryEnable;
        b.requestFailedRetryMode = requestFailedRetryMode;
        b.requestFailedRetryTimes = requestFailedRetryTimes;
        b.requestFailedRetryInternalMs = requestFailedRetryInternalMs;
        b.requestFailedRetryLogDebugEnable = requestFailedRetryLogDebugEnable;
        b.requestFailedRetryStatus = requestFailedRetryStatus;
        b.metricDebugConf = metricDebugConf;
        b.rpcCallOptions = rpcCallOptions;
        b.protocolType = protocolType;
        // Hands this instance's own Properties to the builder without copying it; the next build()
        // copies it again, so the two option objects never share one.
        b.properties = properties;
        return b;
    }

    @Override
    public String toString() {
        // Prints only the flush mode, the protocol type and the properties; the other settings are
        // not shown.
        return String.format("flushMode=%s protocolType=%s properties=%s", flushMode, protocolType, properties);
    }

    public static class Builder implements Options.Builder {
        /**
         * With these defaults a session flushes in the background at
         * Constant.MUTATION_FLUSH_INTERVAL, retries a failed request 3 times, 1000 ms apart, and
         * writes V2.
         */
        private FlushMode flushMode = FlushMode.AUTO_FLUSH_BACKGROUND;
        private Long flushInterval = Constant.MUTATION_FLUSH_INTERVAL;
        private int mutationBufferSpace = Constant.MUTATION_BUFFER_SIZE;
        private Integer mutationBufferMaxNum = Constant.MUTATION_BUFFER_MAX_NUM;
        private Integer mutationBufferLinesNum = Constant.MUTATION_LINES_NUM;
        private ErrorTypeHandler errorTypeHandler = new ErrorTypeHandler.DefaultErrorTypeHandler();
        private boolean requestFailedRetryEnable = true;
        private RetryMode requestFailedRetryMode = RetryMode.BATCH_REQUEST_MODE;
        private int requestFailedRetryTimes = 3;
        private long requestFailedRetryInternalMs = 1000;
        private boolean requestFailedRetryLogDebugEnable = false;
        /**
         * Only a stream-unavailable status is retried unless withRequestFailedRetryStatus replaces
         * this set.
         */
        private RegisterStatus requestFailedRetryStatus =
                new RegisterStatus(RegisterStatus.RetryStatus.STREAM_UNAVAILABLE);
        private MetricConf metricDebugConf = MetricConf.DEFAULT;
        private CallOptions rpcCallOptions = CallOptions.DEFAULT;
        private ProtocolType protocolType = ProtocolType.V2;
        private Properties properties = new Properties();

        @Override
        public Builder withFlushMode(FlushMode flushMode) {
            this.flushMode = flushMode;
            return this;
        }

        @Override
        public Builder withFlushInterval(long intervalMs) {
            this.flushInterval = intervalMs;
            return this;
        }

        @Override
        public Builder withMutationBufferSpace(int space) {
            this.mutationBufferSpace = space;
            return this;
        }

        @Override
        public Builder withMutationBufferMaxNum(int maxNum) {
            this.mutationBufferMaxNum = maxNum;
            return this;
        }

        @Override
        public Builder withMutationBufferLinesNum(int linesNum) {
            this.mutationBufferLinesNum = linesNum;
            return this;
        }

        @Override
        public Builder withErrorTypeHandler(ErrorTypeHandler errorTypeHandler) {
            this.errorTypeHandler = errorTypeHandler;
            return this;
        }

        @Override
        public Builder withRequestFailedRetryEnable(boolean enable) {
            this.requestFailedRetryEnable = enable;
            return this;
        }

        @Override
        public Builder withRequestFailedRetryMode(RetryMode retryMode) {
            this.requestFailedRetryMode = retryMode;
            return this;
        }

        @Override
        public Builder withRequestFailedRetryTimes(int times) {
            this.requestFailedRetryTimes = times;
            return this;
        }

        @Override
        public Builder withRequestFailedRetryInternalMs(long internalMs) {
            this.requestFailedRetryInternalMs = internalMs;
            return this;
        }

        @Override
        public Builder withRequestFailedRetryLogDebugEnable(boolean enable) {
            this.requestFailedRetryLogDebugEnable = enable;
            return this;
        }

        @Override
        public Builder withRequestFailedRetryStatus(RegisterStatus.RetryStatus... status) {
            // Replaces the whole status set rather than adding to it: calling this twice keeps
            // only the second call's statuses.
            this.requestFailedRetryStatus = new RegisterStatus(status);
            return this;
        }

        @Override
        public Builder withMetricDebugConf(MetricConf metricConf) {
            this.metricDebugConf = metricConf;
            return this;
        }

        @Override
        public Builder withRpcCallOptions(CallOptions callOptions) {
            this.rpcCallOptions = callOptions;
            return this;
        }

        @Override
        public Builder withProtocolType(ProtocolType protocolType) {
            this.protocolType = protocolType;
            return this;
        }

        @Override
        public Builder withProperties(Properties properties) {
            // Stores the caller's object itself; edits made to it before build() are copied into
            // the options, and edits made after are not.
            this.properties = properties;
            return this;
        }

        @Override
        public Options build() {
            // Each call creates a separate instance with its own properties copy, so one builder
            // can be changed and built again without touching options built earlier.
            return new CZSessionOptions(this);
        }
    }
}
