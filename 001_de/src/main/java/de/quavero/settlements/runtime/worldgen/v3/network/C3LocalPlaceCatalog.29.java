/*
 * Two private nested records hold validated inputs for choosing a primary outpost and a broad
 * placement prefix. A candidate pairs a variant ordinal and child index with its template and
 * domain entry. A prefix attempt bundles an immutable copy of placements, one candidate and a
 * coverage witness floor. Each constructor rejects bad input at construction time.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;

public final class C3LocalPlaceCatalog {

    private record V8PrimaryOutpostCandidate(int variantOrdinal, int childIndex,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template, PrimaryOutpostDomainEntry entry) {
        /**
         * The null checks run before the range check, so a null template throws a
         * NullPointerException even when the indices are also out of range. The child index must
         * lie in 0 to 255, so 256 is rejected.
         */
        private V8PrimaryOutpostCandidate(int variantOrdinal, int childIndex,
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template, PrimaryOutpostDomainEntry entry) {
            this.template = Objects.requireNonNull(template, "v8 primary outpost template");
            this.entry = Objects.requireNonNull(entry, "v8 primary outpost domain entry");
            if (variantOrdinal < 0 || childIndex < 0 || childIndex >= 256) {
                throw new IllegalArgumentException("v8 primary outpost candidate identity is invalid");
            }
            this.variantOrdinal = variantOrdinal;
            this.childIndex = childIndex;
        }
    }

    private record V8BroadPrefixAttempt(List<BroadPlacement> placements,
            V8PrimaryOutpostCandidate primaryOutpost, int coverageWitnessFloor) {
        /**
         * List.copyOf detaches the stored list from later changes to the caller's list. The floor
         * must fall between 2 and the placement count; for example, three placements accept a
         * floor of 2 or 3 and reject 4.
         */
        private V8BroadPrefixAttempt(List<BroadPlacement> placements, V8PrimaryOutpostCandidate primaryOutpost,
                int coverageWitnessFloor) {
            this.placements = List.copyOf(Objects.requireNonNull(placements, "v8 broad prefix placements"));
            this.primaryOutpost = Objects.requireNonNull(primaryOutpost, "v8 broad prefix primary outpost");
            if (this.placements.size() < 2 || coverageWitnessFloor < 2
                    || coverageWitnessFloor > this.placements.size()) {
                throw new IllegalArgumentException("v8 broad prefix lacks a covered owner/outpost interval");
            }
            this.coverageWitnessFloor = coverageWitnessFloor;
        }
    }

}
