/*
 * Adapts the COS SDK to ObjectStorageClient. The constructor builds a ClientConfig for the region
 * and may redirect every request to one fixed address through an EndpointResolver. It then creates
 * one COSClient with session credentials made of the key pair and the STS token, and each method
 * forwards to that client. Metadata wraps the SDK's ObjectMetadata, which getContentLength casts
 * back.
 */
package com.elveria.cal.tencent.objectstorage;

import com.elveria.cal.spi.objectstorage.CALObjectMetadata;
import com.elveria.cal.spi.objectstorage.ObjectStorageClient;
import com.qcloud.cos.COSClient;
import com.qcloud.cos.ClientConfig;
import com.qcloud.cos.auth.BasicSessionCredentials;
import com.qcloud.cos.endpoint.EndpointResolver;
import com.qcloud.cos.http.HttpProtocol;
import com.qcloud.cos.model.ObjectMetadata;
import com.qcloud.cos.region.Region;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;

/**
 * COS client whose calls are all synchronous.
 */
public class TencentObjectStorageClient implements ObjectStorageClient {

    private final COSClient cosClient;

    /**
     * The factory passes its endpoint argument in as region. A "cz.fs.object.store.endpoint"
     * property (scheme://host:port) sends the requests, still named for the bucket's COS host, to
     * that address instead.
     */
    public TencentObjectStorageClient(String akId, String akSecret, String stsToken, String region, Map<String, String> properties) {
        // The region string is used exactly as the factory received it as endpoint.
        ClientConfig config = new ClientConfig(new Region(region));
        // shutDown runs after every result download; the SDK would log its stack trace each time
        config.setPrintShutdownStackTrace(false);
        // A null map or a missing key both leave the SDK's own endpoints in place.
        String address = properties == null ? null : properties.get("cz.fs.object.store.endpoint");
        if (address != null) {
            URI uri = URI.create(address);
            // The scheme must be spelled as an HttpProtocol constant name with the same case, or
            // valueOf throws IllegalArgumentException. An address with no scheme yields null, and
            // valueOf then throws NullPointerException.
            config.setHttpProtocol(HttpProtocol.valueOf(uri.getScheme()));
            config.setEndpointResolver(new EndpointResolver() {
                @Override
                public String resolveGeneralApiEndpoint(String generalApiEndpoint) {
                    // The endpoint the SDK derived is discarded and host:port is returned. Both
                    // resolvers return the same address, so general and service calls reach one
                    // place.
                    return uri.getAuthority();
                }

                @Override
                public String resolveGetServiceApiEndpoint(String getServiceApiEndpoint) {
                    return uri.getAuthority();
                }
            });
        }
        // Session credentials put the STS token alongside the key pair on each request.
        this.cosClient = new COSClient(new BasicSessionCredentials(akId, akSecret, stsToken), config);
    }

    @Override
    public void deleteObject(String bucket, String object) throws IOException {
        this.cosClient.deleteObject(bucket, object);
    }

    @Override
    public InputStream getObjectContentStream(String bucket, String object) throws IOException {
        return this.cosClient.getObject(bucket, object).getObjectContent();
    }

    @Override
    public void putObject(String bucket, String object, InputStream stream, Map<String, String> parameters) throws IOException {
        // A fresh, empty ObjectMetadata is sent, so no length or content type is declared for the
        // stream.
        this.cosClient.putObject(bucket, object, stream, new ObjectMetadata());
    }

    @Override
    public void shutDown() {
        this.cosClient.shutdown();
    }

    @Override
    public CALObjectMetadata getObjectMetadata(String bucket, String object) throws IOException {
        return new CALObjectMetadata(this.cosClient.getObjectMetadata(bucket, object));
    }

    @Override
    public long getContentLength(String bucket, String object) throws IOException {
        CALObjectMetadata metadata = getObjectMetadata(bucket, object);
        // The cast holds because getObjectMetadata above always wraps a COS ObjectMetadata.
        return ((ObjectMetadata) metadata.getObjectMetadata()).getContentLength();
    }

    @Override
    public boolean objectExists(String bucket, String object) throws IOException {
        return this.cosClient.doesObjectExist(bucket, object);
    }
}
