/*
 * Runs an end-to-end demo against an in-process cluster. It starts the cluster, builds a client
 * aimed at the controller's host and port, and writes rows through two streams, printing what the
 * worker service reports after each one. The worker's status is reset between the two tables. The
 * finally block closes the client before it stops the cluster, and it does so even when a write
 * fails.
 */
package com.elveria.example;

import com.elveria.platform.client.api.Client;
import com.elveria.platform.client.api.Row;
import com.elveria.platform.client.api.Stream;
import com.elveria.platform.test.BaseIgsWorkerV2;
import com.elveria.platform.test.CZLocalCluster;
import com.elveria.platform.test.CZTestBase;
import com.elveria.platform.test.ServerName;

import cz.calvadex.ingestion.v2.IngestionV2;
import cz.shade.scala.Tuple2;

import java.util.List;

/**
 * Starts the local cluster (a router, a controller and two workers on localhost), writes a V2
 * stream to a plain table and one to a key table ("pk" in its name, so its flush also commits),
 * and prints the rows the workers recorded for each.
 */
public class StreamExample {

    public static void main(String[] args) throws Exception {
        // An anonymous subclass with an empty body, so the cluster behaves exactly as
        // CZLocalCluster defines it.
        CZLocalCluster cluster = new CZLocalCluster() {
        };
        cluster.start();
        Client client = Client.getBuilder()
                .crlAddr(cluster.getControllerTuple().getHost(), cluster.getControllerTuple().getPort())
                .instanceId(CZTestBase.INSTANCE_ID)
                .workspace(CZTestBase.WORKSPACE)
                .build();
        BaseIgsWorkerV2 worker = cluster.getService(ServerName.WORKER, BaseIgsWorkerV2.class);
        try {
            // Try-with-resources closes the stream once the explicit flush has run, and before the
            // worker is asked for its rows.
            try (Stream stream = client.createStream("example", "events")) {
                for (int id = 1; id <= 3; id++) {
                    // The loop yields the rows (1, "event-1"), (2, "event-2") and (3, "event-3").
                    stream.apply(row(stream.createInsertRow(), id, "event-" + id));
                }
                stream.flush();
            }
            print("example.events", worker.getAllOperators());
            // Resets the worker's status between the two tables, before the key table is written.
            worker.cleanStatus();

            try (Stream stream = client.createStream("example", "users_pk")) {
                // apply takes several rows at once. Here ids 1 "ann" and 2 "bob" are inserted, and
                // the next call upserts id 2 as "bobby" and adds id 3 "cid".
                stream.apply(row(stream.createInsertRow(), 1, "ann"), row(stream.createInsertRow(), 2, "bob"));
                stream.apply(row(stream.createUpsertRow(), 2, "bobby"), row(stream.createUpsertRow(), 3, "cid"));
                // A delete row carries only the key column, so just "id" is set before it is
                // applied.
                Row delete = stream.createDeleteRow();
                delete.setValue("id", 1);
                stream.apply(delete);
                stream.flush();
            }
            print("example.users_pk", worker.getAllOperators());
        } finally {
            client.close();
            cluster.stop();
        }
    }

    /**
     * Fills the id and name columns of a row the stream already made, and returns that same row so
     * it can go straight into apply.
     */
    private static Row row(Row row, int id, String name) {
        row.setValue("id", id);
        row.setValue("name", name);
        return row;
    }

    /**
     * Each tuple pairs the operation type (_1) with the row's column values (_2), printed on one
     * indented line per row.
     */
    private static void print(String table, List<Tuple2<IngestionV2.OperationType, List<Object>>> rows) {
        System.out.println("rows the workers recorded for " + table + ":");
        for (Tuple2<IngestionV2.OperationType, List<Object>> row : rows) {
            System.out.println("  " + row._1 + " " + row._2);
        }
    }
}
