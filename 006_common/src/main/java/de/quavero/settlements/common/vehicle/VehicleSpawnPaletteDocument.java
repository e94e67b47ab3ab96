package de.quavero.settlements.common.vehicle;

import java.util.List;

/** Worldgen vehicle palette ({@code worldgen/vehicle_palette.json}); checked by VehicleSpawnPaletteValidator. */
public record VehicleSpawnPaletteDocument(int schemaVersion, String vehicleProfileSource, List<Entry> entries) {

    /** One placeable vehicle group with its weight, limits, zones and contexts. */
    public record Entry(String id, String groupId, int weight, int maxPerChunk, int maxPlacementRetries,
            int clearanceBlocks, List<String> zones, List<String> allowedContexts, boolean parked) {
    }
}
