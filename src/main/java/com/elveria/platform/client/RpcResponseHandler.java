package com.elveria.platform.client;

/**
 * Decides whether an answer is a success or a failure and hands it to the callback.
 */
public abstract class RpcResponseHandler<REQ, RESP> {
    protected final Session session;

    public RpcResponseHandler(Session session) {
        this.session = session;
    }

    public abstract void handleCallback(RpcCallback<REQ, RESP> responseCallback, REQ request, RESP response);
}
