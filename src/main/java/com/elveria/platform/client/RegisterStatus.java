/*
 * Holds the set of answer codes on which a failed request is sent again. Each RetryStatus wraps
 * one IngestionV2.Code, and needRetry matches a numeric code against the set.
 */
package com.elveria.platform.client;

import cz.calvadex.ingestion.v2.IngestionV2;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Set;

/**
 * The worker answer codes on which a failed request is sent again (Options.withRequestFailedRetryStatus).
 */
public class RegisterStatus implements Serializable {

    public enum RetryStatus {
        FAILED(IngestionV2.Code.FAILED),
        STREAM_UNAVAILABLE(IngestionV2.Code.STREAM_UNAVAILABLE);

        private final IngestionV2.Code code;

        RetryStatus(IngestionV2.Code code) {
            this.code = code;
        }

        public IngestionV2.Code getCode() {
            return code;
        }
    }

    /**
     * An EnumSet, so duplicate arguments collapse to one entry; with no arguments it stays empty
     * and needRetry always returns false.
     */
    private final Set<RetryStatus> statuses = EnumSet.noneOf(RetryStatus.class);

    public RegisterStatus(RetryStatus... statuses) {
        for (RetryStatus status : statuses) {
            this.statuses.add(status);
        }
    }

    /**
     * Returns the live set, so adding to it changes later needRetry answers.
     */
    public Set<RetryStatus> getStatuses() {
        return statuses;
    }

    /**
     * @param statusCode the number of an IngestionV2.Code
     */
    public boolean needRetry(int statusCode) {
        for (RetryStatus status : statuses) {
            // Compares protobuf numbers, e.g. the number of Code.FAILED matches only if FAILED was
            // passed in.
            if (status.code.getNumber() == statusCode) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return statuses.toString();
    }
}
