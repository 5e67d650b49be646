/*
 * Wraps one V2 MutateResponse as a ResponseMessage; the batch id and status code are read from the
 * wrapped response on each call.
 */
package com.elveria.platform.client.message.arrow;

import com.elveria.platform.client.message.ResponseMessage;

import cz.calvadex.ingestion.v2.IngestionV2;

public class ArrowResponseMessage implements ResponseMessage<IngestionV2.MutateResponse> {
    private final IngestionV2.MutateResponse response;

    public ArrowResponseMessage(IngestionV2.MutateResponse response) {
        this.response = response;
    }

    @Override
    public long getBatchId() {
        return response.getBatchId();
    }

    /**
     * An answer without a status counts as success (code 0).
     */
    @Override
    public int getStatusCode() {
        // getCodeValue returns the raw enum number, so a code that this client's enum does not
        // know still comes through as its number.
        return response.getStatus().getCodeValue();
    }

    @Override
    public IngestionV2.MutateResponse getOriginal() {
        return response;
    }
}
