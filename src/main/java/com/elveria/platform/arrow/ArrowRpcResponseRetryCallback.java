package com.elveria.platform.arrow;

import com.elveria.platform.client.RpcCallback;
import com.elveria.platform.client.Session;
import com.elveria.platform.client.api.Options;
import com.elveria.platform.client.message.RequestMessage;
import com.elveria.platform.client.message.ResponseMessage;

import cz.calvadex.ingestion.v2.IngestionV2;

/**
 * Hands each answer of a CZArrowSession back to the session, which keeps the server token, ends
 * the request, or retries it under the retry settings of the options the session was built with.
 */
public class ArrowRpcResponseRetryCallback
        implements RpcCallback<RequestMessage<IngestionV2.MutateRequest>, ResponseMessage<IngestionV2.MutateResponse>> {

    private final CZArrowSession session;

    public ArrowRpcResponseRetryCallback(Session session, Options options) {
        this.session = (CZArrowSession) session;
    }

    @Override
    public void onSuccess(RequestMessage<IngestionV2.MutateRequest> request, ResponseMessage<IngestionV2.MutateResponse> response) {
        session.followResponse(request, response, null);
    }

    @Override
    public void onFailure(RequestMessage<IngestionV2.MutateRequest> request, ResponseMessage<IngestionV2.MutateResponse> response,
                          Throwable t) {
        session.followResponse(request, response, t);
    }
}
