/*
 * Serves the "gs" scheme without regard to case and builds a new GcpObjectStorageClient on each
 * call. The endpoint argument arrives as that client's region, which the client does not need, and
 * a custom host is taken from properties instead.
 */
package com.elveria.cal.gcp.objectstorage;

import com.elveria.cal.spi.objectstorage.ObjectStorageClient;
import com.elveria.cal.spi.objectstorage.ObjectStorageClientFactory;

import java.util.Map;

/**
 * Factory that builds GCS clients.
 */
public class GcpObjectStorageClientFactory implements ObjectStorageClientFactory {

    @Override
    public boolean acceptsSchema(String schema) {
        return "gs".equalsIgnoreCase(schema);
    }

    @Override
    public ObjectStorageClient createObjectStorageClient(String akId, String akSecret, String stsToken,
                                                         String endpoint, Map<String, String> properties) {
        return new GcpObjectStorageClient(akId, akSecret, stsToken, endpoint, properties);
    }
}
