/*
 * Checks that the client builder keeps a controller address given twice as one entry, exposes
 * instance id, workspace and connect modes through ClientContext, and throws CZException when
 * built with neither a controller address nor a stream url.
 */
package com.elveria.platform.client;

import com.elveria.platform.client.api.Client;
import com.elveria.platform.client.api.ClientContext;
import com.elveria.platform.common.CZException;
import com.elveria.platform.util.Pair;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class ClientBuildTest {

    @Test
    public void buildsFromControllerAddressAndRefusesNoAddress() {
        Client client = Client.getBuilder().crlAddr("localhost", 10186).crlAddr("localhost", 10186)
                .instanceId(7).workspace("ws").addProperty("igs.router.mode.enable", true).build();
        ClientContext context = client.getClientContext();
        // Enabling the router property sets the router mode to ROUTER_DIRECT while the connect
        // mode stays DIRECT.
        assertEquals(IgsConnectMode.DIRECT, context.igsConnectMode());
        assertEquals(IgsConnectMode.ROUTER_DIRECT, context.igsRouterMode());
        assertEquals(Collections.singletonList(new Pair<>("localhost", 10186)), context.crlAddrs());
        assertEquals(7, context.instanceId());
        assertEquals("ws", context.workspace());

        try {
            Client.getBuilder().instanceId(7).build();
            fail("built a client with neither controller address nor stream url");
        } catch (CZException expected) {
        }
    }
}
