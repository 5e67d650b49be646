/*
 * Serves the "oss" scheme compared without regard to case, so "OSS" matches too. It passes every
 * argument unchanged to a new AliyunObjectStorageClient on each call, where the endpoint argument
 * is used as the OSS endpoint.
 */
package com.elveria.cal.aliyun.objectstorage;

import com.elveria.cal.spi.objectstorage.ObjectStorageClient;
import com.elveria.cal.spi.objectstorage.ObjectStorageClientFactory;

import java.util.Map;

/**
 * Factory that builds OSS clients.
 */
public class AliyunObjectStorageClientFactory implements ObjectStorageClientFactory {

    @Override
    public boolean acceptsSchema(String schema) {
        return "oss".equalsIgnoreCase(schema);
    }

    @Override
    public ObjectStorageClient createObjectStorageClient(String akId, String akSecret, String stsToken,
                                                         String endpoint, Map<String, String> properties) {
        return new AliyunObjectStorageClient(akId, akSecret, stsToken, endpoint, properties);
    }
}
