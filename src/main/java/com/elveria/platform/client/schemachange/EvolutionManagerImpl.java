/*
 * Stores the Options and CZClient it is built with; apart from the constructor it defines no
 * methods of its own.
 */
package com.elveria.platform.client.schemachange;

import com.elveria.platform.client.CZClient;
import com.elveria.platform.client.api.Options;

public class EvolutionManagerImpl implements EvolutionManager {
    private final Options options;
    private final CZClient client;

    public EvolutionManagerImpl(Options options, CZClient client) {
        this.options = options;
        this.client = client;
    }
}
