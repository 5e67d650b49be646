package com.elveria.platform.client;

import com.elveria.platform.client.api.Stream;

/**
 * One connection of a stream to its workers: it buffers the stream's rows and sends them.
 */
public interface Session {
    String getSessionId();

    Stream getStream();
}
