/*
 * Builds TOS-backed clients for the "tos" schema, matched case-insensitively. The endpoint
 * argument is handed to the client as its region, and any endpoint override comes from properties.
 */
package com.elveria.cal.volcengine.objectstorage;

import com.elveria.cal.spi.objectstorage.ObjectStorageClient;
import com.elveria.cal.spi.objectstorage.ObjectStorageClientFactory;

import java.util.Map;

public class VolcEngineObjectStorageClientFactory implements ObjectStorageClientFactory {

    @Override
    public boolean acceptsSchema(String schema) {
        return "tos".equalsIgnoreCase(schema);
    }

    @Override
    public ObjectStorageClient createObjectStorageClient(String akId, String akSecret, String stsToken,
                                                         String endpoint, Map<String, String> properties) {
        return new VolcEngineObjectStorageClient(akId, akSecret, stsToken, endpoint, properties);
    }
}
