/*
 * Checks how CZConnectContext.parse splits a jdbc:elveria URL into host, port, lakehouse,
 * workspace, schema and virtual cluster, and that it refuses other schemes.
 */
package com.elveria.client.jdbc.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;

import org.junit.Test;

public class CZConnectContextTest {

    @Test
    public void urlGivesTheContextAndOtherSchemesAreRefused() throws Exception {
        CZConnectContext context = CZConnectContext.parse(
            "jdbc:elveria://inst1.api.example.com:8443/ws1?username=u&password=p&schema=sc1&vcluster=vc1", null);
        // The host's first label, inst1, becomes the lakehouse name and the rest becomes the host;
        // toString rebuilds an https address from host and port.
        assertEquals("api.example.com", context.getHost());
        assertEquals(8443, context.getPort());
        assertEquals("inst1", context.getLakeHouseName());
        assertEquals("ws1", context.getWorkspace());
        assertEquals("sc1", context.getSchema());
        assertEquals("vc1", context.getVirtualCluster());
        assertEquals("https://api.example.com:8443", context.toString());

        // a host whose name starts with "http" is a host, not a full URL
        assertEquals("api.example.com", CZConnectContext.parse(
            "jdbc:elveria://httpinst.api.example.com/ws1?username=u&password=p", null).getHost());
        // A jdbc:mysql URL must raise a SQLException whose message names the scheme.
        try {
            CZConnectContext.parse("jdbc:mysql://inst1.api.example.com/ws1?username=u&password=p", null);
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("invalid url domain: mysql"));
        }
    }
}
