package com.elveria.platform.client.api;

import java.util.List;

/**
 * A request that finally failed, as ErrorTypeHandler sees it.
 */
public interface Message {
    long getBatchId();

    /**
     * The rows of the request that failed.
     */
    List<Row> getErrorRows();
}
