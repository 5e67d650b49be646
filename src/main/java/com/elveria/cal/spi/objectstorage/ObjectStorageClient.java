package com.elveria.cal.spi.objectstorage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Object-store operations shared by every cloud: one implementation per store, made by an
 * {@link ObjectStorageClientFactory}.
 */
public interface ObjectStorageClient {

    void deleteObject(String bucket, String object) throws IOException;

    /**
     * The caller reads and closes the returned stream.
     */
    InputStream getObjectContentStream(String bucket, String object) throws IOException;

    void putObject(String bucket, String object, InputStream stream, Map<String, String> parameters) throws IOException;

    void shutDown();

    CALObjectMetadata getObjectMetadata(String bucket, String object) throws IOException;

    long getContentLength(String bucket, String object) throws IOException;

    boolean objectExists(String bucket, String object) throws IOException;
}
