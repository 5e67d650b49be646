/*
 * Picks an object-storage client by schema from a fixed, ordered set of provider factories
 * registered when the class loads. create asks each factory in turn whether it accepts the schema.
 * It builds a client with the first match, passing credentials, endpoint and properties through
 * unchanged.
 */
package com.elveria.cal.storage;

import com.elveria.cal.aliyun.objectstorage.AliyunObjectStorageClientFactory;
import com.elveria.cal.aws.objectstorage.AwsObjectStorageClientFactory;
import com.elveria.cal.gcp.objectstorage.GcpObjectStorageClientFactory;
import com.elveria.cal.huawei.objectstorage.HuaweiObjectStorageClientFactory;
import com.elveria.cal.spi.objectstorage.ObjectStorageClient;
import com.elveria.cal.spi.objectstorage.ObjectStorageClientFactory;
import com.elveria.cal.tencent.objectstorage.TencentObjectStorageClientFactory;
import com.elveria.cal.volcengine.objectstorage.VolcEngineObjectStorageClientFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ObjectStorageClients {

    /**
     * Set by the static initializer to an unmodifiable view, so callers cannot add or remove
     * factories through it.
     */
    public static List<ObjectStorageClientFactory> factories;

    static {
        List<ObjectStorageClientFactory> list = new ArrayList<>();
        list.add(new AliyunObjectStorageClientFactory());
        list.add(new TencentObjectStorageClientFactory());
        list.add(new AwsObjectStorageClientFactory());
        list.add(new GcpObjectStorageClientFactory());
        list.add(new HuaweiObjectStorageClientFactory());
        list.add(new VolcEngineObjectStorageClientFactory());


        factories = Collections.unmodifiableList(list);
    }

    public static Optional<ObjectStorageClient> create(String schema, String akId, String akSecret,String stsToken,
                                                       String endpoint, Map<String, String> properties) {
        for (ObjectStorageClientFactory f: factories) {
            // The first accepting factory wins, so list order settles any overlap between schemas.
            // An unknown or unmatched schema yields an empty Optional rather than an exception.
            if (f.acceptsSchema(schema)) {
                return Optional.of(f.createObjectStorageClient(akId, akSecret, stsToken, endpoint, properties));
            }
        }
        return Optional.empty();
    }
}
