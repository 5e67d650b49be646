package com.elveria.client.jdbc.core;

import java.io.Serializable;

/**
 * The client a connection submits jobs to the lakehouse with, kept in its CZConnectContext.
 * Serializable, as that context is.
 */
public class LakehouseClient implements Serializable {
    private static final long serialVersionUID = 1L;
}
