package com.elveria.platform.client;

import cz.calvadex.ingestion.Ingestion;
import cz.calvadex.ingestion.v2.IngestionV2;

/**
 * How a client reaches the ingestion service. The router modes (ROUTER_*) are kept apart from the
 * connect mode (ClientContext.igsRouterMode), so only the plain modes are ever sent to a controller;
 * converting UNKNOWN or a router mode throws IllegalArgumentException.
 */
public enum IgsConnectMode {
    UNKNOWN,
    DIRECT,
    GATEWAY,
    GATEWAY_INTERNAL,
    GATEWAY_DIRECT,
    ROUTER_DIRECT,
    ROUTER_GATEWAY;

    public static Ingestion.ConnectMode toIngestionConnectMode(IgsConnectMode mode) {
        return Ingestion.ConnectMode.valueOf(mode.name());
    }

    public static IngestionV2.ConnectMode toIngestionConnectModeV2(IgsConnectMode mode) {
        return IngestionV2.ConnectMode.valueOf(mode.name());
    }
}
