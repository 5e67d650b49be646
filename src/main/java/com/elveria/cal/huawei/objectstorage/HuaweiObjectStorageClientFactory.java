/*
 * Builds OBS-backed clients for the "obs" schema, matched case-insensitively so that "OBS" also
 * qualifies. Each call passes every argument unchanged to a new client.
 */
package com.elveria.cal.huawei.objectstorage;

import com.elveria.cal.spi.objectstorage.ObjectStorageClient;
import com.elveria.cal.spi.objectstorage.ObjectStorageClientFactory;

import java.util.Map;

public class HuaweiObjectStorageClientFactory implements ObjectStorageClientFactory {
    @Override
    public boolean acceptsSchema(String schema) {
        return "obs".equalsIgnoreCase(schema);
    }

    @Override
    public ObjectStorageClient createObjectStorageClient(String akId, String akSecret, String stsToken,
                                                         String endpoint, Map<String, String> properties) {
        return new HuaweiObjectStorageClient(akId, akSecret, stsToken, endpoint, properties);
    }
}
