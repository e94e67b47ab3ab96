/*
 * Records one building chosen for a plot, with its rotation, mirror flag, seed and the grid cells
 * it covers. The compact constructor checks the asset id, plot and rotation. It sorts the cells
 * into an insertion-ordered set, so iteration follows GridPos natural order, and rejects any
 * occupancy that lacks the plot's own cell. The five-argument constructor supplies exactly that
 * one cell.
 */
package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.common.model.Geometry;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A complete building placement. Single-anchor placements occupy exactly their anchor cell;
 * other placements store every covered grid cell.
 */
public record BuildingPlacement(
        String buildingAssetId,
        Plot plot,
        Geometry.QuarterRotation rotation,
        boolean mirror,
        long placementSeed,
        Set<GridPos> occupiedCells) {

    /** Placement occupying only the plot's own cell. */
    public BuildingPlacement(String buildingAssetId, Plot plot, Geometry.QuarterRotation rotation,
            boolean mirror, long placementSeed) {
        this(buildingAssetId, plot, rotation, mirror, placementSeed, Set.of(plot.cell()));
    }

    public BuildingPlacement {
        if (buildingAssetId == null || buildingAssetId.isBlank()) {
            throw new IllegalArgumentException("building asset id is required");
        }
        Objects.requireNonNull(plot, "plot");
        Objects.requireNonNull(rotation, "rotation");
        Objects.requireNonNull(occupiedCells, "occupiedCells");
        // Duplicate cells collapse here, and a null cell fails fast. Sorting before collecting
        // into a LinkedHashSet fixes iteration order regardless of the caller's set type; it
        // relies on GridPos being Comparable.
        LinkedHashSet<GridPos> ordered = occupiedCells.stream()
                .map(cell -> Objects.requireNonNull(cell, "occupied cell"))
                .sorted()
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // An empty set also fails this check, so every placement covers at least its anchor.
        if (ordered.isEmpty() || !ordered.contains(plot.cell())) {
            throw new IllegalArgumentException("building occupancy must contain its road-facing anchor cell");
        }
        // The unmodifiable wrapper keeps callers from changing the occupancy after validation.
        occupiedCells = Collections.unmodifiableSet(ordered);
    }
}
