package com.elveria.platform.client.api;

/**
 * Hooks a stream calls while sending (Stream.bindListener). Both do nothing by default.
 */
public interface Listener {

    /**
     * Called after a batch has been handed to a worker connection.
     */
    default void onApplyRpcSend() {
    }

    /**
     * Called after each scheduled resend of a failed batch, whether it was sent or not.
     */
    default void onRetryTrigger() {
    }
}
