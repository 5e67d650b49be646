package com.elveria.platform.client.proxy;

import com.elveria.platform.client.api.ClientContext;

import cz.calvadex.ingestion.Ingestion;
import cz.shade.com.google.protobuf.AbstractMessage;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Calls the controller through an HTTP gateway at the context's url. Every call is one POST of an
 * Ingestion.GatewayRequest (the method and the request in string form, RequestConstructor) to
 * GATEWAY_PATH; the answer is an Ingestion.GatewayResponse whose message is the response in
 * string form. The context's token, when there is one, goes in the TOKEN_HEADER header.
 */
public class GatewayRpcProxy implements RpcProxy {
    public static final String GATEWAY_PATH = "/igs/gateway";
    /** GET: the region url of the instance, "igs:<scheme>://<instance>.<region host>/". */
    public static final String REGION_PATH = "/igs/region";
    /** POST: answers with the body it was sent. */
    public static final String ECHO_PATH = "/igs/echo";
    public static final String TOKEN_HEADER = "token";

    private final ClientContext context;
    private final String url;
    private volatile HttpClient httpClient;

    public GatewayRpcProxy(ClientContext context) {
        this(context, context.url());
    }

    public GatewayRpcProxy(ClientContext context, String url) {
        this.context = context;
        this.url = url;
    }

    @Override
    public void open() throws IOException {
        if (httpClient == null) {
            LOG.info("open gateway rpc proxy to {}", url);
            httpClient = HttpClient.newHttpClient();
        }
    }

    @Override
    public void close(long waitMs) throws IOException {
        httpClient = null;
    }

    @Override
    public ClientContext getClientContext() {
        return context;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends AbstractMessage, R extends AbstractMessage> CompletableFuture<R> rpcProxyCallAsync(
            Ingestion.MethodEnum method, T request) throws IOException {
        byte[] body = Ingestion.GatewayRequest.newBuilder()
                .setMethodEnum(method)
                .setMessage(RequestConstructor.toReqString(request))
                .build().toByteArray();
        return send(GATEWAY_PATH, HttpRequest.BodyPublishers.ofByteArray(body)).thenApply(bytes -> {
            try {
                Ingestion.GatewayResponse response = Ingestion.GatewayResponse.parseFrom(bytes);
                if (response.hasStatus() && response.getStatus().getCode() != Ingestion.Code.SUCCESS) {
                    throw new IOException(String.format("gateway call %s failed. %s",
                            method, response.getStatus().getMessage()));
                }
                return (R) RequestConstructor.getResponse(method, response.getMessage());
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        });
    }

    @Override
    public CompletableFuture<String> dummyValidAsync(String str) throws IOException {
        return send(ECHO_PATH, HttpRequest.BodyPublishers.ofString(str))
                .thenApply(bytes -> new String(bytes, StandardCharsets.UTF_8));
    }

    public String getRegionHost() throws IOException {
        try {
            return new String(send(REGION_PATH, null).get(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IOException("get region host from " + url + " failed.", e);
        }
    }

    /**
     * A POST of body to path, or a GET when body is null; an answer other than 200 fails.
     */
    private CompletableFuture<byte[]> send(String path, HttpRequest.BodyPublisher body) throws IOException {
        HttpClient client = httpClient;
        if (client == null) {
            throw new IOException("gateway rpc proxy to " + url + " is not open.");
        }
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url + path));
        String token = context.token();
        if (token != null && !token.isEmpty()) {
            builder.header(TOKEN_HEADER, token);
        }
        builder = body == null ? builder.GET() : builder.POST(body);
        return client.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofByteArray()).thenApply(response -> {
            if (response.statusCode() != 200) {
                throw new CompletionException(new IOException(String.format("gateway %s%s answered http %s",
                        url, path, response.statusCode())));
            }
            return response.body();
        });
    }
}
