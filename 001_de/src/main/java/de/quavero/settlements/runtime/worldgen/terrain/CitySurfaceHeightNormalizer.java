/*
 * Merges planned cells into groups with union-find and gives each group one shared surface height,
 * writing the result back into the caller's map. Two LOT regions join when their bounds intersect,
 * linked through each region's height cell, and every access link joins its road cell with its lot
 * cell. A group containing access-link road cells takes the rounded mean of those roads only; any
 * other group takes the rounded mean of all its cells. A constraint that names a cell missing from
 * the map throws IllegalStateException.
 */
package de.quavero.settlements.runtime.worldgen.terrain;

import de.quavero.settlements.runtime.planner.GridPos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Gives cells joined by overlapping lots or access links one shared surface height. */
public final class CitySurfaceHeightNormalizer {
    private CitySurfaceHeightNormalizer() {
    }

    public static void normalize(CityFootprint footprint,
                                 Map<GridPos, Integer> cellHeights) {
        // Sorting fixes each cell's index across runs, and union always keeps the lower index as
        // root, so grouping does not depend on hash order.
        List<GridPos> cells = cellHeights.keySet().stream().sorted().toList();
        Map<GridPos, Integer> indexByCell = new HashMap<>();
        for (int index = 0; index < cells.size(); index++) {
            indexByCell.put(cells.get(index), index);
        }
        int[] parent = new int[cells.size()];
        for (int index = 0; index < parent.length; index++) {
            parent[index] = index;
        }
        List<CityFootprint.RegionSpec> regions = footprint.regions();
        // Compares every pair of LOT regions once; ROAD and POI regions never join through
        // overlap.
        for (int firstIndex = 0; firstIndex < regions.size(); firstIndex++) {
            CityFootprint.RegionSpec firstRegion = regions.get(firstIndex);
            if (firstRegion.kind() != TerrainRegion.Kind.LOT) {
                continue;
            }
            for (int secondIndex = firstIndex + 1; secondIndex < regions.size();
                 secondIndex++) {
                CityFootprint.RegionSpec secondRegion = regions.get(secondIndex);
                if (secondRegion.kind() == TerrainRegion.Kind.LOT
                        && firstRegion.bounds().intersects(secondRegion.bounds())) {
                    union(parent,
                            requiredCellIndex(indexByCell, firstRegion.heightCell()),
                            requiredCellIndex(indexByCell, secondRegion.heightCell()));
                }
            }
        }
        Set<GridPos> accessRoadCells = new HashSet<>();
        for (CityFootprint.AccessHeightLink link : footprint.accessHeightLinks()) {
            int roadIndex = requiredCellIndex(indexByCell, link.roadCell());
            int lotIndex = requiredCellIndex(indexByCell, link.lotCell());
            union(parent, roadIndex, lotIndex);
            accessRoadCells.add(link.roadCell());
        }

        Map<Integer, List<GridPos>> groups = new HashMap<>();
        for (int index = 0; index < cells.size(); index++) {
            groups.computeIfAbsent(find(parent, index), ignored -> new ArrayList<>())
                    .add(cells.get(index));
        }
        for (List<GridPos> group : groups.values()) {
            List<GridPos> authoritativeRoads = group.stream()
                    .filter(accessRoadCells::contains)
                    .toList();
            // Math.round rounds halves up. Road heights 64 and 65 average 64.5 and give 65; a
            // road-free group with heights 60 and 70 gives 65.
            List<GridPos> source = authoritativeRoads.isEmpty() ? group : authoritativeRoads;
            int shared = (int) Math.round(source.stream()
                    .mapToInt(cellHeights::get)
                    .average()
                    .orElseThrow());
            group.forEach(cell -> cellHeights.put(cell, shared));
        }
    }

    private static int requiredCellIndex(Map<GridPos, Integer> indexByCell, GridPos cell) {
        Integer index = indexByCell.get(cell);
        if (index == null) {
            throw new IllegalStateException(
                    "height constraint references unplanned cell " + cell);
        }
        return index;
    }

    /**
     * Path halving points each visited node at its grandparent, which keeps later lookups short.
     */
    private static int find(int[] parent, int value) {
        while (parent[value] != value) {
            parent[value] = parent[parent[value]];
            value = parent[value];
        }
        return value;
    }

    private static void union(int[] parent, int first, int second) {
        int rootA = find(parent, first);
        int rootB = find(parent, second);
        if (rootA != rootB) {
            // The smaller root index becomes the parent, so a group's root is its lowest sorted
            // cell.
            parent[Math.max(rootA, rootB)] = Math.min(rootA, rootB);
        }
    }
}
