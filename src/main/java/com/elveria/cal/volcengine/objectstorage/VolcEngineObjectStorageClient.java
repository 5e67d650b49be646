/*
 * Backs the shared object-storage interface with the TOS V2 client, sending each operation as a
 * request object that carries bucket and key. The constructor chooses key-pair or session-token
 * credentials and reads an optional endpoint override from properties. The resulting client serves
 * every method. Content length and existence both build on the HEAD request in getObjectMetadata,
 * and the existence check maps the service code "NotFound" to false.
 */
package com.elveria.cal.volcengine.objectstorage;

import com.elveria.cal.spi.objectstorage.CALObjectMetadata;
import com.elveria.cal.spi.objectstorage.ObjectStorageClient;
import com.volcengine.tos.TOSV2;
import com.volcengine.tos.TOSV2ClientBuilder;
import com.volcengine.tos.TosServerException;
import com.volcengine.tos.model.object.DeleteObjectInput;
import com.volcengine.tos.model.object.GetObjectV2Input;
import com.volcengine.tos.model.object.GetObjectV2Output;
import com.volcengine.tos.model.object.HeadObjectV2Input;
import com.volcengine.tos.model.object.HeadObjectV2Output;
import com.volcengine.tos.model.object.PutObjectInput;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VolcEngineObjectStorageClient implements ObjectStorageClient {

    private static final Logger logger = LoggerFactory.getLogger(VolcEngineObjectStorageClient.class.getName());
    private final TOSV2 client;

    /**
     * The factory passes its endpoint argument in as region.
     */
    public VolcEngineObjectStorageClient(String akId, String akSecret, String stsToken, String region, Map<String, String> properties) {
        // stsToken must be non-null. An empty token builds the client from the access key pair
        // alone, and any other value is passed as the session token.
        // An empty endpoint lets the SDK derive it from the region; "cz.fs.object.store.endpoint" sets it.
        String endpoint = properties == null ? "" : properties.getOrDefault("cz.fs.object.store.endpoint", "");
        if (stsToken.isEmpty()) {
            client = new TOSV2ClientBuilder().build(region, endpoint, akId, akSecret);
        }else {
            client = new TOSV2ClientBuilder().build(region, endpoint, akId, akSecret, stsToken);
        }
    }

    @Override
    public void deleteObject(String bucket, String object) throws IOException {
        client.deleteObject(new DeleteObjectInput().setBucket(bucket).setKey(object));
    }

    @Override
    public InputStream getObjectContentStream(String bucket, String object) throws IOException {
        GetObjectV2Output output = client.getObject(new GetObjectV2Input().setBucket(bucket).setKey(object));
        // The returned stream is the response body, left to the caller to read and close.
        return output.getContent();
    }

    @Override
    public void putObject(String bucket, String object, InputStream stream, Map<String, String> parameters) throws IOException {
        PutObjectInput putObjectInput = new PutObjectInput().setBucket(bucket).setKey(object).setContent(stream);
        client.putObject(putObjectInput);
    }

    @Override
    public void shutDown() {
    }

    @Override
    public CALObjectMetadata getObjectMetadata(String bucket, String object) throws IOException {
        HeadObjectV2Input input = new HeadObjectV2Input().setBucket(bucket).setKey(object);
        return new CALObjectMetadata(client.headObject(input));
    }

    @Override
    public long getContentLength(String bucket, String object) throws IOException {
        CALObjectMetadata metadata = getObjectMetadata(bucket, object);
        // The cast matches the HeadObjectV2Output that getObjectMetadata wraps.
        return ((HeadObjectV2Output)metadata.getObjectMetadata()).getContentLength();
    }

    @Override
    public boolean objectExists(String bucket, String object) throws IOException {
        try {
            getObjectMetadata(bucket, object);
            return true;
        }catch (TosServerException e) {
            logger.error("objectExists exception {}", e.getCode(), e.getMessage());
            if (e.getCode().equals("NotFound")) {
                return false;
            }else {
                throw e;
            }
        }
    }
}
