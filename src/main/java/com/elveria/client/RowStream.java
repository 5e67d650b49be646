/*
 * Wraps either a realtime Stream or a BulkLoadStream. Exactly one of stream and bulkLoadStream is
 * non-null, and every method branches on whether stream is null. Builder decides which from the
 * realtime flag that ElveRiaClient passes in. A bulk load opens its single writer in the
 * constructor, and close then runs writer close, commit and stream close in that order.
 */
package com.elveria.client;

import com.elveria.platform.client.Table;
import com.elveria.platform.client.api.BulkLoadCommitOptions;
import com.elveria.platform.client.api.BulkLoadOperation;
import com.elveria.platform.client.api.BulkLoadOptions;
import com.elveria.platform.client.api.BulkLoadStream;
import com.elveria.platform.client.api.BulkLoadWriter;
import com.elveria.platform.client.api.Options;
import com.elveria.platform.client.api.Row;
import com.elveria.platform.client.api.Stream;

import java.io.Closeable;
import java.io.IOException;

/**
 * Rows into one table through an ElveRiaClient: a realtime stream, whose CDC rows are upserts, or
 * a bulk-load stream, whose rows are staged by one writer and committed in the client's virtual
 * cluster on close.
 */
public class RowStream implements Closeable {

    /**
     * It has a single constant, and operate(RealTimeOperate) does not store it.
     */
    public enum RealTimeOperate {
        CDC
    }

    /**
     * Its constant names must match BulkLoadOperation constants, because build converts between
     * the two by name.
     */
    public enum BulkLoadOperate {
        APPEND
    }

    private final Stream stream;
    private final BulkLoadStream bulkLoadStream;
    private final BulkLoadWriter writer;
    /**
     * This is null for a realtime stream. For a bulk load it is the client's vcluster, which is an
     * empty string unless the builder set one.
     */
    private final String vcluster;

    private RowStream(Stream stream, BulkLoadStream bulkLoadStream, String vcluster) throws IOException {
        this.stream = stream;
        this.bulkLoadStream = bulkLoadStream;
        // A bulk-load RowStream owns exactly one writer, opened here with 0 as soon as the stream
        // is wrapped.
        this.writer = bulkLoadStream == null ? null : bulkLoadStream.openWriter(0);
        this.vcluster = vcluster;
    }

    public Table getTable() {
        return stream != null ? stream.getTable() : bulkLoadStream.getTable();
    }

    public Row createRow() {
        // Realtime rows are always upserts. Bulk-load rows come from the writer, so they belong to
        // that writer's output.
        return stream != null ? stream.createUpsertRow() : writer.createRow();
    }

    public void apply(Row row) throws IOException {
        if (stream != null) {
            stream.apply(row);
        } else {
            writer.write(row);
        }
    }

    /**
     * Flushes a realtime stream; closes the writer of a bulk load, then commits it.
     */
    @Override
    public void close() throws IOException {
        // A realtime stream only needs closing; there is no commit step.
        if (stream != null) {
            stream.close();
            return;
        }
        // The writer is closed first, so the commit covers every row written through it.
        writer.close();
        bulkLoadStream.commit(BulkLoadCommitOptions.newBuilder().withVc(vcluster).build());
        bulkLoadStream.close();
    }

    public static class Builder {
        private final ElveRiaClient client;
        private final boolean realtime;
        private BulkLoadOperate bulkLoadOperate = BulkLoadOperate.APPEND;
        /**
         * The options reach only realtime streams; build does not pass them to a bulk load.
         */
        private Options options = Options.DEFAULT;
        /**
         * Schema and table are passed on as set, and null if never set.
         */
        private String schema;
        private String table;

        Builder(ElveRiaClient client, boolean realtime) {
            this.client = client;
            this.realtime = realtime;
        }

        /**
         * CDC, the only realtime operation, needs no setting.
         */
        public Builder operate(RealTimeOperate operate) {
            return this;
        }

        public Builder operate(BulkLoadOperate operate) {
            this.bulkLoadOperate = operate;
            return this;
        }

        public Builder options(Options options) {
            this.options = options;
            return this;
        }

        public Builder schema(String schema) {
            this.schema = schema;
            return this;
        }

        public Builder table(String table) {
            this.table = table;
            return this;
        }

        public RowStream build() throws IOException {
            if (realtime) {
                // No writer is opened and no virtual cluster is kept for a realtime stream.
                return new RowStream(client.getIgsClient().createStream(schema, table, options), null, null);
            }
            // The conversion is by name, so APPEND becomes BulkLoadOperation.APPEND. valueOf
            // throws IllegalArgumentException if no constant has that name.
            BulkLoadOptions bulkLoadOptions = BulkLoadOptions.newBuilder()
                    .withOperation(BulkLoadOperation.valueOf(bulkLoadOperate.name())).build();
            // This reads the client's package-private vcluster field, which close later uses for
            // the commit.
            return new RowStream(null, client.getIgsClient().createBulkLoadStream(schema, table, bulkLoadOptions),
                    client.vcluster);
        }
    }
}
