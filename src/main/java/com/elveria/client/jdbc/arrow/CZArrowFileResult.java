/*
 * Feeds CZArrowResult one ArrowVectorIterator per result file. hasNextFile and readNextFile walk
 * fileIndex from 0 up to the location count, and each file is read fully into memory by the public
 * static readFile. readFile fetches over HTTP when the index has a presigned URL, and otherwise
 * builds a short-lived store client with newClient, reads the object and shuts the client down.
 * readFile reports failures as SQLException, which readNextFile rethrows as RuntimeException.
 */
package com.elveria.client.jdbc.arrow;

import com.elveria.cal.spi.objectstorage.ObjectStorageClient;

import cz.calvadex.FileSystem;
import cz.calvadex.coordinator.CoordinatorServiceOuterClass.JobResultLocation;
import cz.shade.org.apache.arrow.memory.BufferAllocator;
import cz.shade.org.apache.commons.io.IOUtils;
import cz.shade.org.apache.http.client.methods.CloseableHttpResponse;
import cz.shade.org.apache.http.client.methods.HttpGet;
import cz.shade.org.apache.http.impl.client.CloseableHttpClient;
import cz.shade.org.apache.http.impl.client.HttpClients;
import cz.shade.org.apache.http.util.EntityUtils;
import cz.shade.org.apache.iceberg.cz.ElveRiaClientFactories;
import cz.shade.org.apache.iceberg.cz.ElveRiaClientFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Arrow result whose files lie in object storage, read in location order: by their presigned URL
 * when the location gives one, else from the store with the location's STS keys.
 */
public class CZArrowFileResult extends CZArrowResult {
  private static final Logger logger = LoggerFactory.getLogger(CZArrowFileResult.class);

  private final JobResultLocation location;
  private final boolean useInternalOssEndpoint;
  private final boolean useObjectStoreHttps;
  /**
   * The next file to read, advanced only by readNextFile.
   */
  private int fileIndex = 0;

  public CZArrowFileResult(JobResultLocation location, boolean useInternalOssEndpoint,
      BufferAllocator allocator, boolean useObjectStoreHttps) {
    super(allocator);
    this.location = location;
    this.useInternalOssEndpoint = useInternalOssEndpoint;
    this.useObjectStoreHttps = useObjectStoreHttps;
  }

  @Override
  protected boolean hasNextFile() {
    // The file count is the location count; presigned URLs may cover only some of those files.
    return fileIndex < location.getLocationCount();
  }

  @Override
  protected ArrowVectorIterator readNextFile() {
    try {
      // The index is advanced before the read runs, so the next call moves on even if this file
      // fails.
      return new ArrowVectorIterator(
          readFile(location, fileIndex++, useInternalOssEndpoint, useObjectStoreHttps), allocator);
    } catch (IOException | SQLException e) {
      // The checked exceptions are wrapped in an unchecked one, because readNextFile declares
      // none.
      throw new RuntimeException(e);
    }
  }

  /**
   * The bytes of the index-th file of a result location.
   */
  public static byte[] readFile(JobResultLocation location, int index,
      boolean useInternalOssEndpoint, boolean useObjectStoreHttps) throws SQLException {
    try {
      // URLs pair with locations by index. With 3 locations and 2 URLs, files 0 and 1 come over
      // HTTP and file 2 comes from the store.
      if (index < location.getPresignedUrlsCount()) {
        String url = location.getPresignedUrls(index);
        logger.info("Read result file {} by presigned url", index);
        // A new HTTP client is made per file, and both it and the response are closed on exit.
        try (CloseableHttpClient httpClient = HttpClients.createDefault();
            CloseableHttpResponse response = httpClient.execute(new HttpGet(url))) {
          // Only status 200 is accepted, so 206 or 403 each raise SQLException.
          if (response.getStatusLine().getStatusCode() != 200) {
            throw new SQLException("Read result file failed, http status "
                + response.getStatusLine().getStatusCode());
          }
          return EntityUtils.toByteArray(response.getEntity());
        }
      }
      URI uri = new URI(location.getLocation(index));
      logger.info("Read result file {}", uri);
      ObjectStorageClient client =
          newClient(location, useInternalOssEndpoint, useObjectStoreHttps);
      try (InputStream input = client.getObjectContentStream(uri.getHost(), uri.getPath().substring(1))) {
        return IOUtils.toByteArray(input);
      } finally {
        // Runs after try-with-resources has closed the input stream, so the client is shut down
        // last, whether or not the read succeeds.
        client.shutDown();
      }
    } catch (SQLException e) {
      // SQLException is rethrown as is, so HTTP status errors are not wrapped twice.
      throw e;
    } catch (Exception e) {
      // Everything else is wrapped with its message, including a bad URI, an I/O error or a
      // runtime exception.
      throw new SQLException("Read result file failed: " + e.getMessage(), e);
    }
  }

  /**
   * A client with the location's STS keys, set up as CZUtil sets one up. The OSS endpoint is taken
   * in its internal form ("oss-region-internal.") when useInternalOssEndpoint, and without a scheme
   * of its own gets https or http as useObjectStoreHttps says; the other stores are given their
   * region.
   */
  private static ObjectStorageClient newClient(JobResultLocation location,
      boolean useInternalOssEndpoint, boolean useObjectStoreHttps) {
    FileSystem.FileSystemType type = location.getFileSystem();
    String endpoint = location.getObjectStorageRegion();
    // Only OSS uses the OSS endpoint; every other store keeps the region.
    if (type == FileSystem.FileSystemType.OSS) {
      endpoint = location.getOssEndpoint();
      if (useInternalOssEndpoint) {
        endpoint = endpoint.replaceFirst("^((?:\\w+://)?oss-[^.]*?)(?<!-internal)\\.", "$1-internal.");
      }
      if (!endpoint.contains("://")) {
        endpoint = (useObjectStoreHttps ? "https://" : "http://") + endpoint;
      }
    }
    Map<String, String> properties = new HashMap<>();
    // The STS token, the key pair, the scheme and the endpoint all reach the factory only through
    // these properties.
    properties.put("cal.token", location.getStsToken());
    properties.put("client.access-key-id", location.getStsAkId());
    properties.put("client.access-key-secret", location.getStsAkSecret());
    // GCS maps to "gs", the scheme GcpObjectStorageClientFactory accepts. Every other type uses
    // its lower-cased name, so OSS gives "oss".
    properties.put("url.scheme", type == FileSystem.FileSystemType.GCS ? "gs" : type.name().toLowerCase());
    properties.put("cal.endpoint", endpoint);
    // A factory is initialized with the properties before newCALClient. Each call yields a new
    // client, which readFile shuts down after one read.
    ElveRiaClientFactory factory = ElveRiaClientFactories.defaultFactory();
    factory.initialize(properties);
    return factory.newCALClient();
  }
}
