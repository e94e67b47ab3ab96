/*
 * Derives per-plot materialization offsets and shifts block positions away from a frontage.
 * frontageRetreats validates the placement and asset lists and maps each plot id to its retreat,
 * which is zero for every plot. retreat applies such a block count to a position.
 */
package de.quavero.settlements.runtime.worldgen;

import de.quavero.settlements.common.model.Geometry.BlockPosition;
import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;
import de.quavero.settlements.runtime.planner.BuildingPlacement;
import de.quavero.settlements.runtime.planner.CardinalDirection;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Derived materialization offsets for building placements.
 */
public final class BuildingPlacementLayout {
    private BuildingPlacementLayout() {
    }

    /**
     * Returns the frontage retreat for every plot, keyed by plot id.
     *
     * <p>Every plot currently receives a retreat of zero.</p>
     */
    public static Map<String, Integer> frontageRetreats(
            List<BuildingPlacement> placements,
            List<RuntimeBuildingAsset> assets,
            RoadModels.RoadProfile profile
    ) {
        Objects.requireNonNull(placements, "placements");
        Objects.requireNonNull(assets, "assets");
        Objects.requireNonNull(profile, "profile");
        // Asset ids must be unique, and each placement must name a known asset, even though the
        // asset does not change the value returned.
        Map<String, RuntimeBuildingAsset> assetById = new HashMap<>();
        for (RuntimeBuildingAsset asset : assets) {
            if (assetById.put(asset.id(), asset) != null) {
                throw new IllegalArgumentException(
                        "duplicate building planner asset " + asset.id()
                );
            }
        }
        List<BuildingPlacement> ordered = placements.stream()
                .sorted(Comparator.comparing(placement -> placement.plot().id()))
                .toList();
        Map<String, Integer> result = new LinkedHashMap<>();
        for (BuildingPlacement placement : ordered) {
            RuntimeBuildingAsset asset = assetById.get(placement.buildingAssetId());
            if (asset == null) {
                throw new IllegalStateException(
                        "missing building planner asset " + placement.buildingAssetId()
                );
            }
            // A non-null result from put means a second placement shares this plot id, which is
            // rejected.
            if (result.put(placement.plot().id(), 0) != null) {
                throw new IllegalArgumentException(
                        "duplicate building plot " + placement.plot().id()
                );
            }
        }
        // Returns an unmodifiable copy of the collected retreats.
        return Map.copyOf(result);
    }

    /** Moves the position away from the frontage by the given number of blocks. */
    public static BlockPosition retreat(
            BlockPosition direct,
            CardinalDirection frontage,
            int blocks
    ) {
        Objects.requireNonNull(direct, "direct");
        Objects.requireNonNull(frontage, "frontage");
        // Zero leaves the position unchanged; negative counts are rejected.
        if (blocks < 0) {
            throw new IllegalArgumentException("retreat must not be negative");
        }
        // Subtracts the frontage step scaled by blocks, moving opposite the frontage direction;
        // for example, a step of (0, -1) with 3 blocks turns z 10 into 13. Overflow throws
        // ArithmeticException.
        return new BlockPosition(
                Math.subtractExact(direct.x(), Math.multiplyExact(frontage.stepX(), blocks)),
                direct.y(),
                Math.subtractExact(direct.z(), Math.multiplyExact(frontage.stepZ(), blocks))
        );
    }
}
