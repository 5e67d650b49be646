package cz.shade.org.apache.iceberg.cz;

import com.elveria.cal.spi.objectstorage.ObjectStorageClient;

import java.util.Map;

/**
 * Makes object-storage clients from catalog-style properties: call initialize first.
 */
public interface ElveRiaClientFactory {

    void initialize(Map<String, String> properties);

    ObjectStorageClient newCALClient();
}
