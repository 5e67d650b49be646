/*
 * Serves the "s3" scheme without regard to case, so "S3" matches too, and builds a new
 * AwsObjectStorageClient from the arguments as given on each call.
 */
package com.elveria.cal.aws.objectstorage;

import com.elveria.cal.spi.objectstorage.ObjectStorageClient;
import com.elveria.cal.spi.objectstorage.ObjectStorageClientFactory;

import java.util.Map;

/**
 * Factory that builds S3 clients.
 */
public class AwsObjectStorageClientFactory implements ObjectStorageClientFactory {

    @Override
    public boolean acceptsSchema(String schema) {
        // Calling equalsIgnoreCase on the literal returns false for a null schema instead of
        // throwing.
        return "s3".equalsIgnoreCase(schema);
    }

    @Override
    public ObjectStorageClient createObjectStorageClient(String akId, String akSecret, String stsToken,
                                                         String endpoint, Map<String, String> properties) {
        // The endpoint argument is the region.
        return new AwsObjectStorageClient(akId, akSecret, stsToken, endpoint, properties);
    }
}
