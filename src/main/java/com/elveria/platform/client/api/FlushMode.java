package com.elveria.platform.client.api;

/**
 * AUTO_FLUSH_BACKGROUND sends full buffers from background threads; AUTO_FLUSH_SYNC sends them
 * from the writing thread; MANUAL_FLUSH sends only on flush().
 */
public enum FlushMode {
    AUTO_FLUSH_BACKGROUND,
    AUTO_FLUSH_SYNC,
    MANUAL_FLUSH
}
