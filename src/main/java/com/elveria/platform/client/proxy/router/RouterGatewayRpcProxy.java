package com.elveria.platform.client.proxy.router;

import com.elveria.platform.client.api.ClientContext;
import com.elveria.platform.client.proxy.GatewayRpcProxy;
import com.elveria.platform.client.proxy.RpcProxy;

import java.net.URI;

/**
 * Router mode behind a gateway: the router is asked through the gateway at the context's url, and
 * the calls then go through the gateway at the address it names (same scheme).
 */
public class RouterGatewayRpcProxy extends RouterDirectRpcProxy {

    public RouterGatewayRpcProxy(ClientContext context) {
        super(context);
    }

    @Override
    protected RpcProxy buildRouterProxy() {
        return new GatewayRpcProxy(context);
    }

    @Override
    protected RpcProxy buildControllerProxy(String address) {
        return new GatewayRpcProxy(context, URI.create(context.url()).getScheme() + "://" + address);
    }
}
