/*
 * Holds one road prefab placed on a grid cell with a quarter rotation and its own seed;
 * construction rejects a null, empty or whitespace-only asset id and a null cell or rotation,
 * while any seed is accepted.
 */
package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.common.model.Geometry;

import java.util.Objects;

/** A road prefab placed on one road cell of the grid. */
public record RoadPlacement(
        String roadAssetId,
        GridPos cell,
        Geometry.QuarterRotation rotation,
        long placementSeed) {
    public RoadPlacement {
        if (roadAssetId == null || roadAssetId.isBlank()) {
            throw new IllegalArgumentException("road asset id is required");
        }
        Objects.requireNonNull(cell, "cell");
        Objects.requireNonNull(rotation, "rotation");
    }
}
