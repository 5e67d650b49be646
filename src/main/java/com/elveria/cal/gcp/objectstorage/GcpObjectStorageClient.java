/*
 * Adapts Google Cloud Storage to ObjectStorageClient. The constructor builds one HTTP Storage
 * service, authenticated by the STS token and optionally pointed at another host, and each method
 * maps to a single Storage call. Storage.get answers a missing object with null, so
 * getObjectMetadata throws FileNotFoundException while objectExists returns false. The metadata
 * wraps a Blob, which getContentLength casts back to read the size.
 */
package com.elveria.cal.gcp.objectstorage;

import com.elveria.cal.spi.objectstorage.CALObjectMetadata;
import com.elveria.cal.spi.objectstorage.ObjectStorageClient;
import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GCS client on the JSON API, whose calls are all synchronous.
 */
public class GcpObjectStorageClient implements ObjectStorageClient {

    /**
     * Used only by shutDown, to log a failed close.
     */
    private static final Logger logger = LoggerFactory.getLogger(GcpObjectStorageClient.class.getName());
    private final Storage storage;

    /**
     * GCS is reached with the STS token alone, used as an OAuth2 access token; the key pair and the
     * region are not needed. A "cz.fs.object.store.endpoint" property replaces the GCS host.
     */
    public GcpObjectStorageClient(String akId, String akSecret, String stsToken, String region, Map<String, String> properties) {
        // The token is wrapped with a null expiration time, so it carries no expiry of its own.
        StorageOptions.Builder builder = StorageOptions.http()
                .setCredentials(GoogleCredentials.create(new AccessToken(stsToken, null)));
        // A null properties map is accepted and means the default GCS host is kept.
        if (properties != null && properties.containsKey("cz.fs.object.store.endpoint")) {
            builder.setHost(properties.get("cz.fs.object.store.endpoint"));
        }
        this.storage = builder.build().getService();
    }

    @Override
    public void deleteObject(String bucket, String object) throws IOException {
        // Storage.delete reports a missing object as false rather than throwing, and that result
        // is dropped.
        this.storage.delete(bucket, object);
    }

    @Override
    public InputStream getObjectContentStream(String bucket, String object) throws IOException {
        // The ReadChannel is adapted to an InputStream, and closing that stream closes the
        // channel.
        return Channels.newInputStream(this.storage.reader(bucket, object));
    }

    @SuppressWarnings("deprecation")
    @Override
    public void putObject(String bucket, String object, InputStream stream, Map<String, String> parameters) throws IOException {
        // One streamed multipart upload; unlike createFrom it does not retry.
        this.storage.create(BlobInfo.newBuilder(bucket, object).build(), stream);
    }

    @Override
    public void shutDown() {
        try {
            // Any close failure is logged, so shutDown itself never throws.
            this.storage.close();
        } catch (Exception e) {
            logger.error("close gcs storage fail {}", e.getMessage());
        }
    }

    @Override
    public CALObjectMetadata getObjectMetadata(String bucket, String object) throws IOException {
        // The SDK answers a missing object with null.
        Blob blob = this.storage.get(bucket, object);
        if (blob == null) {
            throw new FileNotFoundException("gs://" + bucket + "/" + object);
        }
        return new CALObjectMetadata(blob);
    }

    @Override
    public long getContentLength(String bucket, String object) throws IOException {
        CALObjectMetadata metadata = getObjectMetadata(bucket, object);
        // The cast holds because getObjectMetadata above always wraps a Blob, and the blob is
        // never null there.
        return ((Blob) metadata.getObjectMetadata()).getSize();
    }

    @Override
    public boolean objectExists(String bucket, String object) throws IOException {
        // One metadata lookup per call, and a null answer means the object is absent.
        return this.storage.get(bucket, object) != null;
    }
}
