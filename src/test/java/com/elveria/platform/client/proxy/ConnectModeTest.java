/*
 * Checks that a client reaches the local worker in three connect modes. Router direct runs on a
 * cluster with router mode on, while gateway and router-gateway go through an IgsGatewayStub
 * placed in front of the cluster's controller. Each test gets a fresh cluster, writes one row per
 * stream, and compares the worker's whole record, which grows across writes within a test. A
 * stream url with an extra path segment must fail to build.
 */
package com.elveria.platform.client.proxy;

import com.elveria.platform.client.IgsConnectMode;
import com.elveria.platform.client.api.Client;
import com.elveria.platform.client.api.Row;
import com.elveria.platform.client.api.Stream;
import com.elveria.platform.common.CZException;
import com.elveria.platform.test.BaseIgsControllerV2;
import com.elveria.platform.test.BaseIgsWorkerV2;
import com.elveria.platform.test.CZLocalCluster;
import com.elveria.platform.test.ServerName;
import com.elveria.stubs.IgsGatewayStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/**
 * The router and gateway connect modes, each writing a V2 stream whose rows the local worker records.
 */
public class ConnectModeTest {
    private final CZLocalCluster cluster = new CZLocalCluster() {
        @Override
        public boolean routerModeEnable() {
            return true;
        }
    };

    @Before
    public void start() throws IOException {
        cluster.start();
    }

    @After
    public void stop() throws IOException {
        cluster.stop();
    }

    private String write(Client client, int id) throws IOException {
        // Closing the stream sends the row before the worker's record is read.
        try (Stream stream = client.createStream("test", "plain")) {
            Row row = stream.createInsertRow();
            row.setValue("id", id);
            row.setValue("name", "n" + id);
            stream.apply(row);
        }
        // Returns the whole record so far, not just this row, so a second write in one test shows
        // both rows.
        return String.valueOf(cluster.getService(ServerName.WORKER, BaseIgsWorkerV2.class).getAllOperators());
    }

    @Test
    public void routerDirectFindsTheControllerThroughTheRouter() throws IOException {
        assertEquals(IgsConnectMode.ROUTER_DIRECT, cluster.getClient().getClientContext().igsRouterMode());
        assertEquals("[(INSERT,[1, n1])]", write(cluster.getClient(), 1));
    }

    /**
     * Plain gateway, then router-gateway (the router asked through the gateway); a malformed url is refused.
     */
    @Test
    public void gatewayModesWriteThroughTheGatewayStandIn() throws IOException {
        // Port 0 is passed, and the real port is read back with getPort to build the url.
        try (IgsGatewayStub gateway = new IgsGatewayStub(0,
                cluster.getService(ServerName.CONTROLLER, BaseIgsControllerV2.class))) {
            String url = "igs:elveria://inst.localhost:" + gateway.getPort() + "/default?username=u&password=p&use_http=true";
            Client client = Client.getBuilder().streamUrl(url).instanceId(1).build();
            assertEquals(IgsConnectMode.GATEWAY, client.getClientContext().igsConnectMode());
            assertEquals("[(INSERT,[1, n1])]", write(client, 1));
            // The same url with router mode turned on, so the router is asked through the gateway.
            client = Client.getBuilder().streamUrl(url).instanceId(1).addProperty("igs.router.mode.enable", true).build();
            assertEquals(IgsConnectMode.ROUTER_GATEWAY, client.getClientContext().igsRouterMode());
            assertEquals("[(INSERT,[1, n1]), (INSERT,[2, n2])]", write(client, 2));
        }
        // Two path segments, a/b, unlike the single /default above, make build throw CZException.
        assertThrows(CZException.class, () -> Client.getBuilder()
                .streamUrl("igs:elveria://inst.localhost:1/a/b?username=u&password=p").build());
    }
}
