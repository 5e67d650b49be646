package com.elveria.platform.common;

import java.io.IOException;

/**
 * A flush task that failed; an IOException, so flushers pass it on as it is.
 */
public class FlushTaskCallException extends IOException {

    public FlushTaskCallException(String message) {
        super(message);
    }
}
