/*
 * Holds the settings for creating a bulk-load stream, filled only through Builder. The builder
 * starts at APPEND, no partition spec, an empty key list and no internal-endpoint preference, and
 * build passes its current values to the constructor.
 */
package com.elveria.platform.client.api;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Options for creating a bulk-load stream. The operation defaults to APPEND; a partitioned table
 * needs its partition spec.
 */
public class BulkLoadOptions {
    private final BulkLoadOperation operation;
    private final String partitionSpecs;
    private final List<String> recordKeys;
    private final boolean preferInternalEndpoint;

    /**
     * Package-private, so code outside the package gets instances only through newBuilder.
     */
    BulkLoadOptions(BulkLoadOperation operation, String partitionSpecs, List<String> recordKeys,
                    boolean preferInternalEndpoint) {
        this.operation = operation;
        this.partitionSpecs = partitionSpecs;
        this.recordKeys = recordKeys;
        this.preferInternalEndpoint = preferInternalEndpoint;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public BulkLoadOperation getOperation() {
        return operation;
    }

    /**
     * A spec that was never set, or set to null, comes back as an empty Optional.
     */
    public Optional<String> getPartitionSpecs() {
        return Optional.ofNullable(partitionSpecs);
    }

    /**
     * Returned as the builder was given it; it is the empty list unless withRecordKeys was called,
     * and null if null was passed there.
     */
    public List<String> getRecordKeys() {
        return recordKeys;
    }

    public boolean isPreferInternalEndpoint() {
        return preferInternalEndpoint;
    }

    static public class Builder {
        private BulkLoadOperation operation = BulkLoadOperation.APPEND;
        private String partitionSpecs;
        /**
         * Collections.emptyList is immutable, so callers must not add to the default list.
         */
        private List<String> recordKeys = Collections.emptyList();
        private boolean preferInternalEndpoint;

        public Builder withOperation(BulkLoadOperation operation) {
            this.operation = operation;
            return this;
        }

        public Builder withPartitionSpecs(String partitionSpecs) {
            this.partitionSpecs = partitionSpecs;
            return this;
        }

        public Builder withRecordKeys(List<String> recordKeys) {
            this.recordKeys = recordKeys;
            return this;
        }

        public Builder withPreferInternalEndpoint(boolean preferInternalEndpoint) {
            this.preferInternalEndpoint = preferInternalEndpoint;
            return this;
        }

        /**
         * Each call makes a new object from the builder's current values, so one builder can build
         * several option sets.
         */
        public BulkLoadOptions build() {
            return new BulkLoadOptions(operation, partitionSpecs, recordKeys, preferInternalEndpoint);
        }
    }
}
