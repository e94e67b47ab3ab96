/*
 * Lists the catalog families that a single reload publishes as one set, each tied to a fixed
 * string id that is persisted and hashed. The constant order drives hashing and listing, so moving
 * a constant changes the result even when every stable id stays the same.
 */
package de.quavero.settlements.runtime.reload;

/**
 * The DTC data catalogs that one reload publishes together. The declaration order is the order
 * in which families are hashed and listed, so new families go at the end.
 */
public enum DtcCatalogFamily {
    BIOME_PROGRESSION("biome_progression"),
    RUNTIME_ASSETS("runtime_assets"),
    TRADER_CATALOG("trader_catalog"),
    LOOT_DATA("loot_data"),
    LOOT_OBJECT_PROFILES("loot_object_profiles"),
    PHASE_FIVE_LOOT_POLICY("phase_five_loot_policy"),
    PHASE_FOUR_DECOR("phase_four_decor"),
    PHASE_FIVE_DECOR("phase_five_decor"),
    PHASE_FOUR_VEHICLES("phase_four_vehicles"),
    ROAD_CONNECTORS("road_connectors"),
    EXTERNAL_POI_CONNECTIONS("external_poi_connections");

    private final String stableId;

    DtcCatalogFamily(String stableId) {
        this.stableId = stableId;
    }

    /** Persisted and hashed id; it must never change for an existing family. */
    public String stableId() {
        return stableId;
    }
}
