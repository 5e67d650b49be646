package com.elveria.platform.client.schemachange;

/**
 * A stream's handle for changes to its table's schema.
 */
public interface EvolutionManager {
}
