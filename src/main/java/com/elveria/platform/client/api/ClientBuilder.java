package com.elveria.platform.client.api;

import java.util.Properties;

/**
 * Builds a Client from controller addresses (crlAddr) or, when none is given, from a stream url.
 */
public interface ClientBuilder {

    ClientBuilder crlAddr(String host, Integer port);

    /**
     * Worker addresses given here replace the ones the controller returns.
     */
    ClientBuilder workerAddr(String host, Integer port);

    ClientBuilder instanceId(long instanceId);

    ClientBuilder workspace(String workspace);

    ClientBuilder authenticate(boolean authentication);

    ClientBuilder streamUrl(String streamUrl);

    ClientBuilder networkMode(boolean isInternal, boolean direct);

    ClientBuilder showDebugLog(boolean showDebugLog);

    ClientBuilder properties(Properties properties);

    ClientBuilder addProperty(Object key, Object value);

    Client build();
}
