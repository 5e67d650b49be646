/*
 * Tests the default ElveRiaClientFactory against the in-memory ObjectStoreStub. Initialized with
 * OSS-scheme properties that point at the stub, the client it builds stores an object and reads
 * back exactly the same bytes. A second test checks that ObjectStorageClients.create gives an
 * empty Optional for an hdfs scheme.
 */
package cz.shade.org.apache.iceberg.cz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import com.elveria.cal.spi.objectstorage.ObjectStorageClient;
import com.elveria.cal.storage.ObjectStorageClients;
import com.elveria.stubs.ObjectStoreStub;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

public class ElveRiaClientFactoriesTest {

  @Test
  public void defaultFactoryReadsBackWithTheKeysOfAResultDownload() throws Exception {
    // Port 0 lets the system pick a free port; endpoint() then names it, so the properties below
    // can only be built after start.
    ObjectStoreStub store = ObjectStoreStub.start(0);
    try {
      // the keys CZUtil sets for an OSS result location
      Map<String, String> props = new HashMap<>();
      props.put("cal.token", "token");
      props.put("client.access-key-id", "ak");
      props.put("client.access-key-secret", "sk");
      props.put("url.scheme", "oss");
      props.put("cal.endpoint", store.endpoint());
      ElveRiaClientFactory factory = ElveRiaClientFactories.defaultFactory();
      factory.initialize(props);
      ObjectStorageClient client = factory.newCALClient();
      byte[] data = "id,name\n1,a\n".getBytes(StandardCharsets.UTF_8);
      // Bucket "results", key "job/part-0.csv", with no extra metadata.
      client.putObject("results", "job/part-0.csv", new ByteArrayInputStream(data), Collections.emptyMap());
      try (InputStream in = client.getObjectContentStream("results", "job/part-0.csv")) {
        assertArrayEquals(data, in.readAllBytes());
      }
      client.shutDown();
    } finally {
      // Stops the stub even when an assertion fails, closing its listening socket and its
      // connection threads.
      store.stop();
    }
  }

  @Test
  public void unknownSchemeGivesNoClient() {
    assertFalse(ObjectStorageClients.create("hdfs", "ak", "sk", "token", "region", Collections.emptyMap()).isPresent());
  }
}
