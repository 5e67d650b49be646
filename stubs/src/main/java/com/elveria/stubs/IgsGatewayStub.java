package com.elveria.stubs;

import com.elveria.platform.client.proxy.GatewayRpcProxy;
import com.elveria.platform.client.proxy.RequestConstructor;
import com.elveria.platform.test.BaseIgsControllerV2;
import com.elveria.platform.test.CZLocalCluster;
import com.elveria.platform.test.ServerName;

import cz.calvadex.ingestion.Ingestion;
import cz.calvadex.ingestion.v2.IngestionV2;
import cz.shade.com.google.protobuf.AbstractMessage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the ingestion HTTP gateway that GatewayRpcProxy calls in the gateway connect modes
 * (stream urls "igs:..." or "jdbc:..."): an HTTP server on the loopback address. It hands each
 * Ingestion.GatewayRequest (method and request in string form) to a local-cluster controller in
 * process (BaseIgsControllerV2.buildGatewayRpcCallResponse) and answers an Ingestion.GatewayResponse.
 * A log-in with any non-empty username and password gets a new token; every other request must
 * carry a token it gave out. A region lookup answers this host; a router lookup answers this
 * gateway's own address, as the one that serves the controller.
 * Run main with a port (default 0, any free port): it starts a local cluster beside it.
 */
public class IgsGatewayStub implements AutoCloseable {
    protected final HttpServer server;
    private final BaseIgsControllerV2 controller;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public IgsGatewayStub(int port, BaseIgsControllerV2 controller) throws IOException {
        this.controller = controller;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            String host = ex.getRequestHeaders().getFirst("Host");
            byte[] answer;
            if (path.equals(GatewayRpcProxy.LOGIN_PATH)) {
                Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
                if (form.getOrDefault("username", "").isEmpty() || form.getOrDefault("password", "").isEmpty()) {
                    reply(ex, 401, "username and password are required".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                answer = token.getBytes(StandardCharsets.UTF_8);
            } else if (!tokens.contains(String.valueOf(ex.getRequestHeaders().getFirst(GatewayRpcProxy.TOKEN_HEADER)))) {
                reply(ex, 401, "unknown token".getBytes(StandardCharsets.UTF_8));
                return;
            } else if (path.equals(GatewayRpcProxy.REGION_PATH)) {
                String instance = form(ex.getRequestURI().getRawQuery()).getOrDefault("instance", "");
                answer = ("igs:elveria://" + instance + "." + URI.create("http://" + host).getHost() + "/")
                        .getBytes(StandardCharsets.UTF_8);
            } else if (path.equals(GatewayRpcProxy.ECHO_PATH)) {
                answer = body;
            } else if (path.equals(GatewayRpcProxy.GATEWAY_PATH)) {
                answer = call(Ingestion.GatewayRequest.parseFrom(body), host).toByteArray();
            } else {
                reply(ex, 404, new byte[0]);
                return;
            }
            reply(ex, 200, answer);
        } finally {
            ex.close();
        }
    }

    private Ingestion.GatewayResponse call(Ingestion.GatewayRequest request, String host) {
        Ingestion.GatewayResponse.Builder response = Ingestion.GatewayResponse.newBuilder();
        try {
            AbstractMessage answer = request.getMethodEnum() == Ingestion.MethodEnum.GET_ROUTER_CONTROLLER_ADDRESS
                    ? IngestionV2.GetControllerAddressResponse.newBuilder().setServiceAddress(host)
                    .setStatus(IngestionV2.ResponseStatus.newBuilder().setCode(IngestionV2.Code.SUCCESS)).build()
                    : controller.buildGatewayRpcCallResponse(request.getMethodEnum(), request.getMessage());
            return response.setStatus(Ingestion.ResponseStatus.newBuilder().setCode(Ingestion.Code.SUCCESS))
                    .setMessage(RequestConstructor.toReqString(answer)).build();
        } catch (Exception e) {
            return response.setStatus(Ingestion.ResponseStatus.newBuilder().setCode(Ingestion.Code.FAILED)
                    .setMessage(String.valueOf(e))).build();
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        CZLocalCluster cluster = new CZLocalCluster() {
        };
        cluster.start();
        IgsGatewayStub gateway = new IgsGatewayStub(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                cluster.getService(ServerName.CONTROLLER, BaseIgsControllerV2.class));
        System.out.println("gateway on http://localhost:" + gateway.getPort() + " beside a local cluster; stream url "
                + "igs:elveria://<instance>.localhost:" + gateway.getPort()
                + "/<workspace>?username=<user>&password=<password>&use_http=true");
    }
}
