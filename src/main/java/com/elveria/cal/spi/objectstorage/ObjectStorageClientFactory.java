package com.elveria.cal.spi.objectstorage;

import java.util.Map;

/**
 * Makes the client of one object store, chosen by the URL scheme it accepts.
 */
public interface ObjectStorageClientFactory {

    boolean acceptsSchema(String schema);

    ObjectStorageClient createObjectStorageClient(String akId, String akSecret, String stsToken,
                                                  String endpoint, Map<String, String> properties);
}
