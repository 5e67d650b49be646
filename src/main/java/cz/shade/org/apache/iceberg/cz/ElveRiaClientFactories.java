package cz.shade.org.apache.iceberg.cz;

import com.elveria.cal.spi.objectstorage.ObjectStorageClient;
import com.elveria.cal.storage.ObjectStorageClients;

import java.util.Map;

/**
 * Gives the client factory used to reach the lakehouse's object storage.
 */
public class ElveRiaClientFactories {

    private ElveRiaClientFactories() {
    }

    public static ElveRiaClientFactory defaultFactory() {
        return new DefaultElveRiaClientFactory();
    }

    /**
     * Picks the client by "url.scheme" through {@link ObjectStorageClients}, with the credentials of
     * "client.access-key-id", "client.access-key-secret" and "cal.token" and the endpoint (or region)
     * of "cal.endpoint". All the properties are passed on to the client.
     */
    static class DefaultElveRiaClientFactory implements ElveRiaClientFactory {

        private Map<String, String> properties;

        @Override
        public void initialize(Map<String, String> properties) {
            this.properties = properties;
        }

        @Override
        public ObjectStorageClient newCALClient() {
            String scheme = properties.get("url.scheme");
            return ObjectStorageClients.create(scheme, properties.get("client.access-key-id"),
                            properties.get("client.access-key-secret"), properties.get("cal.token"),
                            properties.get("cal.endpoint"), properties)
                    .orElseThrow(() -> new IllegalArgumentException("no object storage client for scheme " + scheme));
        }
    }
}
