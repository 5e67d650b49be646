package com.elveria.platform.client.api;

public interface LocalTest {

    /**
     * @deprecated set by the "localTest" property, which also selects http for a gateway.
     */
    @Deprecated
    boolean localTest();
}
