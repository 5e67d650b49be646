package com.elveria.platform.client;

/**
 * Told how the server answered one request.
 */
public interface RpcCallback<REQ, RESP> {
    void onSuccess(REQ request, RESP response);

    void onFailure(REQ request, RESP response, Throwable t);
}
