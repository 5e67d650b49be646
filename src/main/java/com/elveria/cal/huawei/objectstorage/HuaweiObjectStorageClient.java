/*
 * Wraps the synchronous OBS client behind the shared object-storage interface, passing each call
 * through with its bucket and key. The constructor builds one configured client, and all methods
 * share it until shutDown closes it. Content length is read from the metadata object that
 * getObjectMetadata wraps. Existence comes from the SDK's own check rather than from a failed
 * metadata lookup.
 */
package com.elveria.cal.huawei.objectstorage;

import com.elveria.cal.spi.objectstorage.CALObjectMetadata;
import com.elveria.cal.spi.objectstorage.ObjectStorageClient;
import com.obs.services.ObsClient;
import com.obs.services.ObsConfiguration;
import com.obs.services.model.ObjectMetadata;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HuaweiObjectStorageClient implements ObjectStorageClient {

    private static final Logger logger = LoggerFactory.getLogger(HuaweiObjectStorageClient.class.getName());
    private final ObsClient obsClient;

    public HuaweiObjectStorageClient(String akId, String akSecret, String stsToken, String endpoint, Map<String, String> properties) {
        ObsConfiguration conf = new ObsConfiguration();
        conf.setEndPoint(endpoint);
        // The HTTPS-only flag is read only from a non-empty map; otherwise the configuration keeps
        // its default. A missing key, or any value other than "true" in any letter case, gives
        // false.
        if (properties != null && !properties.isEmpty()) {
            boolean useHttps = Boolean.parseBoolean(properties.getOrDefault("cz.fs.object.store.use.https", "false"));
            conf.setHttpsOnly(useHttps);
        }
        this.obsClient = new ObsClient(akId, akSecret, stsToken, conf);
    }

    @Override
    public void deleteObject(String bucket, String object) throws IOException {
        this.obsClient.deleteObject(bucket, object);
    }

    @Override
    public InputStream getObjectContentStream(String bucket, String object) throws IOException {
        return this.obsClient.getObject(bucket, object).getObjectContent();
    }

    @Override
    public void putObject(String bucket, String object, InputStream stream, Map<String, String> parameters) throws IOException {
        this.obsClient.putObject(bucket, object, stream);
    }

    @Override
    public void shutDown() {
        try {
            // A failed close is logged with its message and not rethrown, so it does not propagate
            // out of shutDown.
            this.obsClient.close();
        }
        catch (Exception e) {
            logger.error("close obsclient fail {}", e.getMessage());
        }
    }

    @Override
    public CALObjectMetadata getObjectMetadata(String bucket, String object) throws IOException {
        return new CALObjectMetadata(this.obsClient.getObjectMetadata(bucket, object));
    }

    @Override
    public long getContentLength(String bucket, String object) throws IOException {
        CALObjectMetadata metadata = getObjectMetadata(bucket, object);
        // The cast matches the ObjectMetadata that getObjectMetadata wraps.
        return ((ObjectMetadata)metadata.getObjectMetadata()).getContentLength();
    }

    @Override
    public boolean objectExists(String bucket, String object) throws IOException {
        return this.obsClient.doesObjectExist(bucket, object);
    }
}
