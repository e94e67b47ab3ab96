package de.quavero.settlements.common.vehicle;

import java.util.List;
import java.util.Map;

/** Reviewed vehicle profiles ({@code loot/vehicle_profiles.json}); checked by VehicleProfileValidator. */
public record VehicleProfileDocument(int schemaVersion, String sourceAudit, String sourceCatalogSha256,
        List<VehicleGroup> vehicleGroups) {

    /** One vehicle made of several blocks; interaction boxes per facing as min x,y,z then max x,y,z. */
    public record VehicleGroup(String groupId, String primaryRegistryId, String lootClass, String mode,
            String blockEntityRule, List<Component> components, Map<String, List<Integer>> interactionBoxes) {
    }

    /** One block of a vehicle, offset from the primary block. */
    public record Component(String registryId, int forwardOffset, int rightOffset, boolean oppositeFacing) {
    }
}
