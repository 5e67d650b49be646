package com.elveria.platform.test;

/**
 * The kinds of server a local cluster runs.
 */
public enum ServerName {
    ROUTER,
    CONTROLLER,
    WORKER
}
