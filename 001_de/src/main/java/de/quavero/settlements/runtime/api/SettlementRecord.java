/*
 * Immutable description of one placed settlement, holding its bounds, generation seed, POI ids,
 * trader POI and an optional road plan.
 */
package de.quavero.settlements.runtime.api;

import de.quavero.settlements.common.model.SettlementSize;

import java.util.List;
import java.util.UUID;

public record SettlementRecord(UUID settlementUuid, SettlementSize size, String dimension, BlockBox worldBounds,
                               long generationSeed, List<UUID> poiUuids, UUID traderPoiUuid,
                               RoadPlanDescriptor roadPlan) {
    /**
     * Convenience constructor for settlements without a road plan; it passes null for roadPlan.
     */
    public SettlementRecord(UUID settlementUuid, SettlementSize size, String dimension,
                            BlockBox worldBounds, long generationSeed, List<UUID> poiUuids,
                            UUID traderPoiUuid) {
        this(settlementUuid, size, dimension, worldBounds, generationSeed,
                poiUuids, traderPoiUuid, null);
    }
    public SettlementRecord {
        // A null POI list becomes empty and any other list is copied into an unmodifiable one, so
        // later changes to the caller's list do not show here; List.copyOf throws on null
        // elements.
        poiUuids = poiUuids == null ? List.of() : List.copyOf(poiUuids);
        // A road plan must lie in the settlement's dimension; when a road plan is given, a null
        // dimension throws NullPointerException here.
        if (roadPlan != null
                && !dimension.equals(roadPlan.worldOrigin().dimension())) {
            throw new IllegalArgumentException("road plan dimension differs from settlement");
        }
    }
}
