/*
 * Runs the same round trip for every scheme: ObjectStorageClients.create picks a client, which
 * puts, reads back, sizes, checks and deletes objects in an ObjectStoreStub store started once for
 * the class. Each scheme's endpoint argument is its region, or the store's address when the region
 * is null. That address is also passed as the "aws.endpointUrlS3" system property and the
 * "cz.fs.object.store.endpoint" property.
 */
package com.elveria.cal.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elveria.cal.spi.objectstorage.ObjectStorageClient;
import com.elveria.stubs.ObjectStoreStub;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/** Each cloud's client, as ObjectStorageClients picks it, against the object-store stand-in. */
@RunWith(Parameterized.class)
public class ObjectStorageClientsTest {

  private static ObjectStoreStub store;

  @Parameters(name = "{0}")
  public static Object[][] schemes() {
    // scheme, and what the endpoint argument carries for it: a region, or the address itself
    return new Object[][] {
        {"s3", "us-east-1"}, {"oss", null}, {"cos", "ap-guangzhou"}, {"gs", "us"}, {"obs", null}, {"tos", "cn-beijing"}};
  }

  @Parameterized.Parameter(0)
  public String scheme;

  @Parameterized.Parameter(1)
  public String region;

  @BeforeClass
  public static void startStore() throws Exception {
    store = ObjectStoreStub.start(0);
    // the AWS SDK's own endpoint setting
    System.setProperty("aws.endpointUrlS3", store.endpoint());
  }

  @AfterClass
  public static void stopStore() throws Exception {
    // Cleared before stopping, so the setting made for this class does not carry into later tests
    // in the same JVM.
    System.clearProperty("aws.endpointUrlS3");
    store.stop();
  }

  @Test
  public void putsReadsAndDeletesObjects() throws Exception {
    Map<String, String> props = Collections.singletonMap("cz.fs.object.store.endpoint", store.endpoint());
    // get() fails the test with NoSuchElementException when no client exists for the scheme.
    ObjectStorageClient client = ObjectStorageClients
        .create(scheme, "ak", "sk", "token", region == null ? store.endpoint() : region, props).get();
    byte[] text = ("hello " + scheme).getBytes(StandardCharsets.UTF_8);
    // 70,000 bytes, more than 65,536; since 31 is odd, every byte value appears, so the body is
    // compared well past any small buffer boundary.
    byte[] binary = new byte[70000];
    for (int i = 0; i < binary.length; i++) {
      binary[i] = (byte) (i * 31);
    }
    String a = scheme + "/dir/a.txt";
    // The key holds a space and a plus sign, which have to be encoded in a request path.
    String b = scheme + "/dir/b c+d.bin";
    try {
      client.putObject("bkt", a, new ByteArrayInputStream(text), Collections.emptyMap());
      client.putObject("bkt", b, new ByteArrayInputStream(binary), Collections.emptyMap());
      try (InputStream in = client.getObjectContentStream("bkt", a)) {
        assertArrayEquals(text, in.readAllBytes());
      }
      try (InputStream in = client.getObjectContentStream("bkt", b)) {
        assertArrayEquals(binary, in.readAllBytes());
      }
      assertEquals(binary.length, client.getContentLength("bkt", b));
      assertNotNull(client.getObjectMetadata("bkt", a).getObjectMetadata());
      assertTrue(client.objectExists("bkt", a));
      assertFalse(client.objectExists("bkt", scheme + "/dir/absent"));
      client.deleteObject("bkt", a);
      assertFalse(client.objectExists("bkt", a));
      // Deleting a leaves b, in the same directory, in place.
      assertTrue(client.objectExists("bkt", b));
    } finally {
      // The client is shut down even when an assertion fails.
      client.shutDown();
    }
  }
}
