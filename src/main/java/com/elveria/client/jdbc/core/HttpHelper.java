package com.elveria.client.jdbc.core;

import java.io.Serializable;

/**
 * The HTTP connection pool a connection uses to reach the lakehouse gateway, sized by the URL key
 * httppoolsize. Serializable, as the CZConnectContext holding it is.
 */
public class HttpHelper implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int poolSize;

    public HttpHelper(int poolSize) {
        this.poolSize = poolSize;
    }
}
