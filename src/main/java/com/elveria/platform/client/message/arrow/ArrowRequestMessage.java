/*
 * Wraps one V2 MutateRequest as a RequestMessage, reading the batch id from the wrapped request on
 * each call instead of storing it.
 */
package com.elveria.platform.client.message.arrow;

import com.elveria.platform.client.message.RequestMessage;

import cz.calvadex.ingestion.v2.IngestionV2;

public class ArrowRequestMessage implements RequestMessage<IngestionV2.MutateRequest> {
    private final IngestionV2.MutateRequest request;

    public ArrowRequestMessage(IngestionV2.MutateRequest request) {
        this.request = request;
    }

    @Override
    public long getBatchId() {
        return request.getBatchId();
    }

    @Override
    public IngestionV2.MutateRequest getOriginal() {
        return request;
    }
}
