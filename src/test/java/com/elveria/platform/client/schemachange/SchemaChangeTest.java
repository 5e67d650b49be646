/*
 * Adds a nullable INT64 column to a table in the middle of a stream and checks that a row written
 * after the change carries it. The change goes to the controller through CZClient.schemaChange,
 * together with a function giving each change's DDL and the stream's server token. It is then
 * applied to the stream's own ArrowTable, after which rows created later can set the new column.
 */
package com.elveria.platform.client.schemachange;

import com.elveria.platform.arrow.ArrowTable;
import com.elveria.platform.client.CZClient;
import com.elveria.platform.client.api.ArrowStream;
import com.elveria.platform.client.api.Row;
import com.elveria.platform.test.BaseIgsWorkerV2;
import com.elveria.platform.test.CZLocalCluster;
import com.elveria.platform.test.ServerName;

import cz.calvadex.DataType;
import cz.calvadex.DataTypeCategory;
import cz.calvadex.access.Ddl;
import cz.shade.scala.Tuple2;

import org.junit.Test;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class SchemaChangeTest {

    private static Row row(ArrowStream stream, int id, String name) {
        Row row = stream.createInsertRow();
        row.setValue("id", id);
        row.setValue("name", name);
        return row;
    }

    /**
     * The controller accepts the added column; once the stream's table has it, a later row sets it.
     */
    @Test
    public void addedColumnIsSetByLaterRows() throws IOException {
        // The cluster is closed when the block ends.
        try (CZLocalCluster cluster = new CZLocalCluster() {
        }) {
            cluster.start();
            CZClient client = (CZClient) cluster.getClient();
            ArrowStream stream = (ArrowStream) client.createStream("test", "plain");
            ArrowTable table = stream.getTable();
            stream.apply(row(stream, 1, "a"));
            stream.flush();
            List<SchemaChange> changes = Collections.singletonList(new SchemaChange.AddColumn("age",
                    DataType.newBuilder().setCategory(DataTypeCategory.INT64).setNullable(true).build()));
            // Every change maps to an empty TableChange with matching ALTER TABLE text; the token
            // is the one the stream holds after the flush.
            client.schemaChange("test", "plain", changes, change -> new Tuple2<>(Ddl.TableChange.getDefaultInstance(),
                    "ALTER TABLE test.plain ADD COLUMN age BIGINT"), stream.getServerToken());
            // Updates the stream's local table so that rows created after this know the age
            // column.
            table.applySchemaChange("test", "plain", table, changes);

            Row row = row(stream, 2, "b");
            row.setValue("age", 30L);
            stream.apply(row);
            stream.close();
            // The first row has only id and name, and the second adds age 30.
            assertEquals("[(INSERT,[1, a]), (INSERT,[2, b, 30])]",
                    String.valueOf(cluster.getService(ServerName.WORKER, BaseIgsWorkerV2.class).getAllOperators()));
        }
    }
}
