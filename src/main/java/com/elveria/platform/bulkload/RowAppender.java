package com.elveria.platform.bulkload;

import com.elveria.platform.client.api.Row;

import java.io.Closeable;

/**
 * Writes rows into one staging file. length() and recordCount() tell the writer when to roll to
 * the next file; after close the length is the final file size.
 */
interface RowAppender extends Closeable {

    void append(Row... rows);

    long length();

    long recordCount();

    /**
     * Byte limits for string, binary and JSON values; a limit left unset is Long.MAX_VALUE.
     */
    final class Options {
        private final long maxStringBytes;
        private final long maxBinaryBytes;
        private final long maxJsonBytes;

        private Options(Builder builder) {
            this.maxStringBytes = builder.maxStringBytes;
            this.maxBinaryBytes = builder.maxBinaryBytes;
            this.maxJsonBytes = builder.maxJsonBytes;
        }

        static Builder builder() {
            return new Builder();
        }

        long getMaxStringBytes() {
            return maxStringBytes;
        }

        long getMaxBinaryBytes() {
            return maxBinaryBytes;
        }

        long getMaxJsonBytes() {
            return maxJsonBytes;
        }

        static final class Builder {
            private long maxStringBytes = Long.MAX_VALUE;
            private long maxBinaryBytes = Long.MAX_VALUE;
            private long maxJsonBytes = Long.MAX_VALUE;

            Builder maxStringBytes(long maxStringBytes) {
                this.maxStringBytes = maxStringBytes;
                return this;
            }

            Builder maxBinaryBytes(long maxBinaryBytes) {
                this.maxBinaryBytes = maxBinaryBytes;
                return this;
            }

            Builder maxJsonBytes(long maxJsonBytes) {
                this.maxJsonBytes = maxJsonBytes;
                return this;
            }

            Options build() {
                return new Options(this);
            }
        }
    }
}
