package com.elveria.platform.metrics;

import java.io.Serializable;

/**
 * Debug metrics of a stream: whether they are kept, whether request latency is measured, and
 * whether they are logged. All off by default.
 */
public class MetricConf implements Serializable {
    public static final MetricConf DEFAULT = new MetricConf(false, false, false);

    private final boolean enable;
    private final boolean reqLatency;
    private final boolean log;

    public MetricConf(boolean enable, boolean reqLatency, boolean log) {
        this.enable = enable;
        this.reqLatency = reqLatency;
        this.log = log;
    }

    public boolean isEnable() {
        return enable;
    }

    public boolean isReqLatency() {
        return reqLatency;
    }

    public boolean isLog() {
        return log;
    }
}
