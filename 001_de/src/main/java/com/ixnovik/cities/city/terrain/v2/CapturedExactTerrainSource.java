/*
 * Bundles a finished capture: the descriptor, the read-closure root, the coverage box, and
 * per-column facts and states. The constructor requires both maps to cover the same columns and
 * stores them as sorted, unmodifiable copies.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * The result of an exact capture: the facts and states of every column of the read closure, bound
 * to the source descriptor and the closure's root.
 */
public record CapturedExactTerrainSource(
        ExactTerrainSourceDescriptor descriptor,
        String readClosureRootSha256,
        ExactTerrainReadClosure.Coverage coverage,
        Map<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.CellFacts>> facts,
        Map<ExactTerrainPatch.ColumnPosition, CapturedExactBlockStates.ColumnData> states) {

    public CapturedExactTerrainSource {
        Objects.requireNonNull(descriptor, "descriptor");
        // The root must be a lowercase SHA-256 hex string.
        ExactTerrainSourceDescriptor.requireSha256(readClosureRootSha256, "read closure root");
        Objects.requireNonNull(coverage, "coverage");
        // A column that appears in only one of the two maps makes the construction throw.
        if (!facts.keySet().equals(states.keySet())) {
            throw new IllegalArgumentException("Captured facts and states cover different columns");
        }
        // Sorting by ColumnPosition (z, then x) gives a fixed iteration order. The inner fact
        // lists are copied here, while the state values are already immutable ColumnData.
        TreeMap<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.CellFacts>> sortedFacts = new TreeMap<>();
        facts.forEach((position, cells) -> sortedFacts.put(position, List.copyOf(cells)));
        facts = Collections.unmodifiableSortedMap(sortedFacts);
        states = Collections.unmodifiableSortedMap(new TreeMap<>(states));
    }
}
