/*
 * Adapts the shared object-storage interface to an asynchronous S3 client built on the CRT
 * runtime. Each method turns its asynchronous call into a blocking one by joining the future. The
 * constructor fixes credentials and region once, and every method reuses that client until
 * shutDown closes it. Content length and existence checks both go through the HEAD request that
 * getObjectMetadata issues. Failures from join surface as unchecked CompletionException rather
 * than IOException.
 */
package com.elveria.cal.aws.objectstorage;

import com.elveria.cal.spi.objectstorage.CALObjectMetadata;
import com.elveria.cal.spi.objectstorage.ObjectStorageClient;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.core.async.AsyncResponseTransformer;
import software.amazon.awssdk.core.async.BlockingInputStreamAsyncRequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.NoSuchBucketException;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.PutObjectResponse;

public class AwsObjectStorageClient implements ObjectStorageClient {

    /**
     * Created once in the constructor and shared by every request method; shutDown closes it.
     */
    private S3AsyncClient s3Client;

    public AwsObjectStorageClient(String akId, String akSecret, String stsToken, String endpoint, Map<String, String> properties) {
        AwsSessionCredentials awsCreds = AwsSessionCredentials.create(akId, akSecret, stsToken);
        // The endpoint argument is read as a region name, so a value like "us-east-1" selects that
        // region, and no endpoint override is set on the builder.
        Region region = Region.of(endpoint);
        // The provider lambda returns the same session credentials on every request, so they never
        // change during the client's life.
        this.s3Client = S3AsyncClient.crtBuilder().credentialsProvider(() -> {
            return awsCreds;
        }).region(region).build();
    }

    @Override
    public void deleteObject(String bucket, String object) throws IOException {
        Consumer<DeleteObjectRequest.Builder> builderConsumer = (deleteObjectRequest) -> {
            deleteObjectRequest.bucket(bucket).key(object);
        };
        this.s3Client.deleteObject(builderConsumer).join();
    }

    @Override
    public InputStream getObjectContentStream(String bucket, String object) throws IOException {
        GetObjectRequest getObjectRequest =
                GetObjectRequest.builder().bucket(bucket).key(object).build();
        // The future completes once the response begins arriving, so the caller reads the returned
        // stream while the body is still downloading.
        return s3Client.getObject(getObjectRequest, AsyncResponseTransformer.toBlockingInputStream()).join();
    }

    @Override
    public void putObject(String bucket, String object, InputStream stream, Map<String, String> parameters) throws IOException {
        // The blocking body lets the caller's InputStream feed the asynchronous request; the
        // 30-second subscribeTimeout bounds how long writing waits for the SDK to subscribe.
        BlockingInputStreamAsyncRequestBody body =
                BlockingInputStreamAsyncRequestBody
                        .builder()
                        .subscribeTimeout(Duration.ofSeconds(30))
                        .build();
        // The request must be started before the stream is written into the blocking body.
        CompletableFuture<PutObjectResponse> responseFuture = s3Client.putObject(
                r -> r.bucket(bucket).key(object),
                body);
        // Blocks while copying the whole stream into the request body.
        body.writeInputStream(stream);
        // Joining after the write surfaces any upload failure reported by the service.
        responseFuture.join();
    }

    @Override
    public void shutDown() {
        this.s3Client.close();
    }

    @Override
    public CALObjectMetadata getObjectMetadata(String bucket, String object) throws IOException {
        HeadObjectRequest headObjectRequest = HeadObjectRequest.builder()
                .bucket(bucket)
                .key(object)
                .build();
        CompletableFuture<HeadObjectResponse> future = this.s3Client.headObject(headObjectRequest);
        return new CALObjectMetadata(future.join());
    }

    @Override
    public long getContentLength(String bucket, String object) throws IOException {
        CALObjectMetadata metadata = getObjectMetadata(bucket, object);
        // getObjectMetadata wraps a HeadObjectResponse, which is what this cast expects back.
        HeadObjectResponse objectMetadata = (HeadObjectResponse) metadata.getObjectMetadata();
        return objectMetadata.contentLength();
    }

    @Override
    public boolean objectExists(String bucket, String object) throws IOException {
        try {
            getObjectMetadata(bucket, object);
            return true;
        } catch (CompletionException e) {
            if (e.getCause() instanceof NoSuchBucketException ||
                    e.getCause() instanceof NoSuchKeyException) {
                return false;
            }
            throw e;
        } catch (NoSuchBucketException | NoSuchKeyException e) {
            return false;
        }
    }
}
