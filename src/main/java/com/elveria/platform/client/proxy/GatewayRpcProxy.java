package com.elveria.platform.client.proxy;

import com.elveria.platform.client.CZIgsContext;
import com.elveria.platform.client.api.ClientContext;
import com.elveria.platform.common.CZException;

import cz.calvadex.ingestion.Ingestion;
import cz.shade.com.google.common.cache.CacheBuilder;
import cz.shade.com.google.common.cache.CacheLoader;
import cz.shade.com.google.protobuf.AbstractMessage;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

/**
 * Calls the controller through an HTTP gateway at the context's url. Every call is one POST of an
 * Ingestion.GatewayRequest (the method and the request in string form, RequestConstructor) to
 * GATEWAY_PATH; the answer is an Ingestion.GatewayResponse whose message is the response in
 * string form. The context's token goes in the TOKEN_HEADER header: a magicToken or registered token
 * getter, else the token the gateway answers a log-in (LOGIN_PATH) with the context's user and password.
 */
public class GatewayRpcProxy implements RpcProxy {
    public static final String GATEWAY_PATH = "/igs/gateway";
    /** GET with query "instance": the region url of the instance, "igs:<scheme>://<instance>.<region host>/". */
    public static final String REGION_PATH = "/igs/region";
    /** POST of form fields username and password: answers a token. */
    public static final String LOGIN_PATH = "/igs/login";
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
            if (context instanceof CZIgsContext) {
                ((CZIgsContext) context).registerTokenCache(CacheBuilder.newBuilder().expireAfterWrite(
                        context.getConfigure().getInt("token_expire_time_ms", 2 * 60 * 60 * 1000), TimeUnit.MILLISECONDS)
                        .build(CacheLoader.from(key -> login())));
            }
        }
    }

    /**
     * Logs in on a client of its own, so a token can still be had after this proxy is closed.
     */
    private String login() {
        String form = "username=" + URLEncoder.encode(context.userName(), StandardCharsets.UTF_8)
                + "&password=" + URLEncoder.encode(context.password(), StandardCharsets.UTF_8);
        try {
            HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + LOGIN_PATH))
                    .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() == 200) {
                return response.body();
            }
            throw new IOException("answered http " + response.statusCode());
        } catch (IOException | InterruptedException e) {
            throw new CZException("log in to gateway " + url + LOGIN_PATH + " failed.", e);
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
            return new String(send(REGION_PATH + "?instance=" + URLEncoder.encode(context.instanceName(), StandardCharsets.UTF_8), null).get(), StandardCharsets.UTF_8);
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
