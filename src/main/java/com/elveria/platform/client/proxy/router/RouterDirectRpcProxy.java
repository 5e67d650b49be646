/*
 * Routes calls in two steps: open builds and opens a proxy to the router, asks it for the
 * controller address of the context's instance and workspace, then builds and opens a proxy to
 * that controller. Calls read the volatile fields without locking. GET_ROUTER_CONTROLLER_ADDRESS
 * goes to the router, and every other method and dummyValidAsync go to the controller. Subclasses
 * change the transport by overriding the two build methods. open must run before any call.
 */
package com.elveria.platform.client.proxy.router;

import com.elveria.platform.client.api.ClientContext;
import com.elveria.platform.client.proxy.DirectRpcProxy;
import com.elveria.platform.client.proxy.RpcProxy;
import com.elveria.platform.util.Pair;
import com.elveria.platform.util.Util;

import cz.calvadex.ingestion.Ingestion;
import cz.shade.com.google.protobuf.AbstractMessage;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

/**
 * The context's controller address is a router. On open the router is asked which controller
 * serves the context's instance and workspace (GetControllerAddress); every call but that one then
 * goes to a direct proxy on the controller it named.
 */
public class RouterDirectRpcProxy implements RpcProxy {
    protected final ClientContext context;
    private volatile RpcProxy routerProxy;
    private volatile RpcProxy controllerProxy;

    public RouterDirectRpcProxy(ClientContext context) {
        this.context = context;
    }

    protected RpcProxy buildRouterProxy() {
        return new DirectRpcProxy(context);
    }

    /**
     * @param address "host:port" of the controller, as the router gives it.
     */
    protected RpcProxy buildControllerProxy(String address) {
        int colon = address.lastIndexOf(':');
        return new DirectRpcProxy(context,
                new Pair<>(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))));
    }

    @Override
    public synchronized void open() throws IOException {
        // controllerProxy is assigned last, so a non-null value means an earlier open completed;
        // after a failed open it stays null and a retry starts again from the router.
        if (controllerProxy != null) {
            return;
        }
        routerProxy = buildRouterProxy();
        routerProxy.open();
        // Only the instance id and workspace are sent to the router; the last two arguments are
        // passed as null.
        String address = routerProxy.getRouterServiceAddress(context.instanceId(), context.workspace(), null, null);
        RpcProxy proxy = buildControllerProxy(address);
        proxy.open();
        // Publishing the controller only after its open returns keeps calls from reaching a
        // controller proxy that is not open yet.
        controllerProxy = proxy;
    }

    @Override
    public synchronized void close(long waitMs) throws IOException {
        // Both proxies are copied to locals and the fields cleared before closing, so concurrent
        // calls immediately fail with "not open" instead of using a proxy that is closing.
        RpcProxy router = routerProxy;
        RpcProxy controller = controllerProxy;
        routerProxy = null;
        controllerProxy = null;
        // The controller proxy is handed in first and the router proxy second.
        Util.tryWithFinally(
                () -> {
                    if (controller != null) {
                        controller.close(waitMs);
                    }
                },
                () -> {
                    if (router != null) {
                        router.close(waitMs);
                    }
                });
    }

    @Override
    public ClientContext getClientContext() {
        return context;
    }

    @Override
    public <T extends AbstractMessage, R extends AbstractMessage> CompletableFuture<R> rpcProxyCallAsync(
            Ingestion.MethodEnum method, T request) throws IOException {
        // Only the address lookup uses the router; reading the field once into a local keeps the
        // null check and the call on the same proxy.
        RpcProxy proxy = method == Ingestion.MethodEnum.GET_ROUTER_CONTROLLER_ADDRESS ? routerProxy : controllerProxy;
        if (proxy == null) {
            throw new IOException("router rpc proxy is not open.");
        }
        return proxy.rpcProxyCallAsync(method, request);
    }

    @Override
    public CompletableFuture<String> dummyValidAsync(String str) throws IOException {
        RpcProxy proxy = controllerProxy;
        if (proxy == null) {
            throw new IOException("router rpc proxy is not open.");
        }
        return proxy.dummyValidAsync(str);
    }
}
