/*
 * Holds per-stream counters in atomics so several threads can add to them without locking. Every
 * update is ignored unless the conf is enabled, and the getters and toString read the current
 * totals.
 */
package com.elveria.platform.metrics;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counters of one stream: rows applied, requests sent, requests failed and (when the conf asks
 * for it) the summed latency of answered requests. Nothing is counted unless the conf enables it.
 */
public class MetricBase {
    private static final Logger LOG = LoggerFactory.getLogger(MetricBase.class);

    private final MetricConf conf;
    private final AtomicLong rows = new AtomicLong();
    private final AtomicLong requests = new AtomicLong();
    private final AtomicLong failedRequests = new AtomicLong();
    private final AtomicLong latencyMs = new AtomicLong();

    public MetricBase(MetricConf conf) {
        this.conf = conf;
    }

    public void onApply(int rowCount) {
        if (conf.isEnable()) {
            rows.addAndGet(rowCount);
        }
    }

    /**
     * For example, onRequest(false, 12) with enable and reqLatency on adds 1 to requests, 1 to
     * failed and 12 to latency. The latency is a running sum, so an average is latency divided by
     * requests.
     */
    public void onRequest(boolean success, long costMs) {
        if (!conf.isEnable()) {
            return;
        }
        requests.incrementAndGet();
        if (!success) {
            failedRequests.incrementAndGet();
        }
        if (conf.isReqLatency()) {
            latencyMs.addAndGet(costMs);
        }
        if (conf.isLog()) {
            // Logs the totals after every request, not only on failure.
            LOG.info("stream metrics {}", this);
        }
    }

    public long getRows() {
        return rows.get();
    }

    public long getRequests() {
        return requests.get();
    }

    public long getFailedRequests() {
        return failedRequests.get();
    }

    public long getLatencyMs() {
        return latencyMs.get();
    }

    @Override
    public String toString() {
        return String.format("rows=%d requests=%d failed=%d latencyMs=%d",
                rows.get(), requests.get(), failedRequests.get(), latencyMs.get());
    }
}
