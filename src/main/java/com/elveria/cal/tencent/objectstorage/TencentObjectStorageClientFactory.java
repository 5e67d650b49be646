/*
 * Serves the "cos" scheme without regard to case, so "COS" matches too, and builds a new
 * TencentObjectStorageClient from the arguments as given on each call.
 */
package com.elveria.cal.tencent.objectstorage;

import com.elveria.cal.spi.objectstorage.ObjectStorageClient;
import com.elveria.cal.spi.objectstorage.ObjectStorageClientFactory;

import java.util.Map;

/**
 * Factory that builds COS clients.
 */
public class TencentObjectStorageClientFactory implements ObjectStorageClientFactory {

    @Override
    public boolean acceptsSchema(String schema) {
        // Calling equalsIgnoreCase on the literal returns false for a null schema instead of
        // throwing.
        return "cos".equalsIgnoreCase(schema);
    }

    @Override
    public ObjectStorageClient createObjectStorageClient(String akId, String akSecret, String stsToken,
                                                         String endpoint, Map<String, String> properties) {
        // The endpoint argument is the region.
        return new TencentObjectStorageClient(akId, akSecret, stsToken, endpoint, properties);
    }
}
