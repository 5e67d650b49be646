package com.elveria.platform.client;

import com.elveria.platform.client.api.Options;

/**
 * Lets a session choose how answers are judged (the handler) and what follows them (the callback).
 */
public interface RpcCallbackFactory<REQ, RESP> {
    RpcCallback<REQ, RESP> buildRpcResponseCallback(Session session, Options options);

    RpcResponseHandler<REQ, RESP> buildResponseHandler(Session session);
}
