package de.quavero.settlements.runtime.worldgen.v3.poi;

/**
 * An external integration's hook into POI planning. Integrations register one adapter per
 * integration id with {@link ExternalPoiPlanningAdapterRegistry}; the registry's fingerprint of
 * ids and contract versions is pinned into the worldgen authority.
 */
public interface ExternalPoiPlanningAdapter {
}
