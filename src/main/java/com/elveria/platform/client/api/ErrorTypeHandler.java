package com.elveria.platform.client.api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Told about requests that finally failed (after any retries). With getTerminateIfFailure true
 * the stream stops and the failure surfaces from the next write or flush.
 */
public interface ErrorTypeHandler {

    void onFailure(Message message, Throwable e);

    boolean getTerminateIfFailure();

    /**
     * Logs the failure and lets the stream go on.
     */
    class DefaultErrorTypeHandler implements ErrorTypeHandler {
        private static final Logger LOG = LoggerFactory.getLogger(DefaultErrorTypeHandler.class);

        @Override
        public void onFailure(Message message, Throwable e) {
            LOG.error("request with batch id {} failed.", message.getBatchId(), e);
        }

        @Override
        public boolean getTerminateIfFailure() {
            return false;
        }
    }
}
