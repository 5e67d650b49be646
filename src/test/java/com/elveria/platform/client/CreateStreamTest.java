/*
 * Starts a fresh local cluster around each test, with a client whose retry interval is 10 ms, and
 * checks two things about createStream. The first is how many NEED_REDIRECT answers from the
 * controller it rides out before it fails. The second is that a per-stream tablet count lands in
 * the stream's own session options while Options.DEFAULT stays untouched.
 */
package com.elveria.platform.client;

import com.elveria.platform.client.api.ArrowStream;
import com.elveria.platform.client.api.Options;
import com.elveria.platform.client.api.ProtocolType;
import com.elveria.platform.client.api.Stream;
import com.elveria.platform.test.BaseIgsControllerV2;
import com.elveria.platform.test.CZLocalCluster;
import com.elveria.platform.test.ServerName;

import cz.calvadex.ingestion.v2.IngestionV2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/**
 * Creating V2 streams on the local cluster. The retry interval of NEED_REDIRECT answers is
 * shortened here; their count ("client.rpc.retry.times", 3) is the default.
 */
public class CreateStreamTest {
    /**
     * An anonymous subclass, so the client the cluster builds gets these properties; JUnit makes a
     * new test instance per method, so each test also gets a fresh cluster.
     */
    private final CZLocalCluster cluster = new CZLocalCluster() {
        @Override
        protected Properties getClientProperties() {
            Properties properties = new Properties();
            properties.put("client.rpc.retry.interval.ms", 10);
            return properties;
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

    @Test
    public void redirectsAreRetriedUpToTheRetryCount() throws IOException {
        BaseIgsControllerV2 controller = cluster.getService(ServerName.CONTROLLER, BaseIgsControllerV2.class);
        // Two redirects, then success: with three retries the client may make four calls, so this
        // case and the next must succeed, and only four redirects use up every call.
        controller.setNeedRedirectMap(IngestionV2.Code.NEED_REDIRECT, 2);
        try (Stream stream = cluster.getClient().createStream("test", "plain")) {
            assertEquals(ProtocolType.V2, stream.getProtocolType());
            assertEquals("plain", stream.getTable().getTableName());
        }

        controller.setNeedRedirectMap(IngestionV2.Code.NEED_REDIRECT, 3);
        cluster.getClient().createStream("test", "plain").close();

        controller.setNeedRedirectMap(IngestionV2.Code.NEED_REDIRECT, 4);
        try {
            cluster.getClient().createStream("test", "plain");
            // Reached only if the fourth redirect did not end in an IOException.
            fail("a fifth call was made");
        } catch (IOException expected) {
        }
    }

    @Test
    public void tabletCountGoesToTheStreamNotToTheDefaultOptions() throws IOException {
        try (Stream stream = cluster.getClient().createStream("test", "plain", 4)) {
            // The default protocol is V2, as asserted in the test above, so the stream is an
            // ArrowStream, and the count 4 shows up under igs.tablet.num.
            assertEquals(4, ((ArrowStream) stream).getSession().getOptions().getProperties().get("igs.tablet.num"));
        }
        // The count must go into options of the stream's own, not into the shared default
        // instance.
        assertFalse(Options.DEFAULT.getProperties().containsKey("igs.tablet.num"));
    }
}
