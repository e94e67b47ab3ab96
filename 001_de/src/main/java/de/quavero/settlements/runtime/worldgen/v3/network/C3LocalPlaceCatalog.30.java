/*
 * Holds the checked value types for a broad-prefix placement attempt: a primary outpost candidate
 * with its template and domain entry, an attempt holding placements and a coverage witness floor,
 * and a one-shot permit for a coverage repair.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class C3LocalPlaceCatalog {

    /** A primary outpost template paired with its domain entry. */
    private record V8PrimaryOutpostCandidate(int variantOrdinal, int childIndex,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template, PrimaryOutpostDomainEntry entry) {
        private V8PrimaryOutpostCandidate {
            Objects.requireNonNull(template, "v8 primary outpost template");
            Objects.requireNonNull(entry, "v8 primary outpost domain entry");
            // The child index must lie in 0 to 255, so 256 is rejected.
            if (variantOrdinal < 0 || childIndex < 0 || childIndex >= 256) {
                throw new IllegalArgumentException("v8 primary outpost candidate identity is invalid");
            }
        }
    }

    private record V8BroadPrefixAttempt(List<BroadPlacement> placements, V8PrimaryOutpostCandidate primaryOutpost,
            int coverageWitnessFloor) {
        private V8BroadPrefixAttempt {
            // List.copyOf keeps an unmodifiable snapshot and throws on null elements.
            placements = List.copyOf(Objects.requireNonNull(placements, "v8 broad prefix placements"));
            Objects.requireNonNull(primaryOutpost, "v8 broad prefix primary outpost");
            // The floor must lie in 2 to size: with 3 placements, floors 2 and 3 pass, while 1 and
            // 4 throw.
            if (placements.size() < 2 || coverageWitnessFloor < 2 || coverageWitnessFloor > placements.size()) {
                throw new IllegalArgumentException("v8 broad prefix lacks a covered owner/outpost interval");
            }
        }
    }

    /** Grants a single coverage repair attempt for a full, uncovered broad prefix. */
    static final class V8CoverageRepairPermit {
        private boolean available = true;

        boolean tryAcquire(int placementCount, int coverageWitnessFloor) {
            // Only exactly 15 placements with floor -1 qualify; other calls return false and leave
            // the permit unused.
            if (!available || placementCount != 15 || coverageWitnessFloor != -1) {
                return false;
            }
            // After the first success, each later call returns false.
            available = false;
            return true;
        }
    }

    private enum V8CoverageExactWorkKind {
        STRUCTURE, WITNESS, UNION, EXPANSION, PROPAGATION, GEOMETRY, MEMO
    }

}
