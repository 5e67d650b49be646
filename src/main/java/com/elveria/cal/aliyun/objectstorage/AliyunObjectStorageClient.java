/*
 * Adapts the OSS SDK to ObjectStorageClient. The constructor builds one OSS client from the
 * endpoint, the key pair and the STS token, and every method forwards to that client. Metadata
 * comes back wrapped in CALObjectMetadata around the SDK's ObjectMetadata, and getContentLength
 * casts it back to that type to read the length.
 */
package com.elveria.cal.aliyun.objectstorage;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.model.ObjectMetadata;
import com.elveria.cal.spi.objectstorage.CALObjectMetadata;
import com.elveria.cal.spi.objectstorage.ObjectStorageClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * OSS client whose calls are all synchronous. The endpoint argument is the OSS endpoint.
 */
public class AliyunObjectStorageClient implements ObjectStorageClient {

    private final OSS ossClient;

    public AliyunObjectStorageClient(String akId, String akSecret, String stsToken, String endpoint, Map<String, String> properties) {
        this.ossClient = new OSSClientBuilder().build(endpoint, akId, akSecret, stsToken);
    }

    @Override
    public void deleteObject(String bucket, String object) throws IOException {
        this.ossClient.deleteObject(bucket, object);
    }

    @Override
    public InputStream getObjectContentStream(String bucket, String object) throws IOException {
        return this.ossClient.getObject(bucket, object).getObjectContent();
    }

    @Override
    public void putObject(String bucket, String object, InputStream stream, Map<String, String> parameters) throws IOException {
        this.ossClient.putObject(bucket, object, stream);
    }

    @Override
    public void shutDown() {
        // Releases the SDK client's resources; this instance is not meant to be used after
        // shutDown.
        this.ossClient.shutdown();
    }

    @Override
    public CALObjectMetadata getObjectMetadata(String bucket, String object) throws IOException {
        return new CALObjectMetadata(this.ossClient.getObjectMetadata(bucket, object));
    }

    @Override
    public long getContentLength(String bucket, String object) throws IOException {
        CALObjectMetadata metadata = getObjectMetadata(bucket, object);
        // The cast holds because getObjectMetadata above always wraps an OSS ObjectMetadata, so
        // the length costs one metadata request.
        return ((ObjectMetadata) metadata.getObjectMetadata()).getContentLength();
    }

    @Override
    public boolean objectExists(String bucket, String object) throws IOException {
        // Returns the SDK's existence check directly, without fetching the object's content.
        return this.ossClient.doesObjectExist(bucket, object);
    }
}
