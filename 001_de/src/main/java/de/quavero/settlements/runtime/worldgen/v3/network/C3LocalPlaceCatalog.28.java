/*
 * Defines fixed offset schedules and small validated value types used to pick and cache primary
 * outpost candidates for one macro zone, plus a single-use repair permit. Each record checks its
 * parts when it is built, so a bad candidate, cache or prefix attempt fails at once instead of
 * later.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.v3.plan.WorldBlueprintV3;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.IntStream;

public final class C3LocalPlaceCatalog {
    private static final int[] PRIMARY_TRADER_OUTPOST_GAP_SCHEDULE = {
        64, 72, 80, 50, 56, 88, 96, 100
    };
    /**
     * Offsets are symmetric around zero: centre first, then -16, then +16.
     */
    private static final int[] PRIMARY_TRADER_OUTPOST_LATERAL_SCHEDULE = {
        0, -16, 16
    };

    private final MacroZone zone;

    private record V8PrimaryOutpostCandidate(
            int variantOrdinal,
            int childIndex,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            PrimaryOutpostDomainEntry entry) {
        private V8PrimaryOutpostCandidate {
            Objects.requireNonNull(template, "v8 primary outpost template");
            Objects.requireNonNull(entry, "v8 primary outpost domain entry");
            // variantOrdinal must be zero or more and childIndex must lie in 0..255, so childIndex
            // 256 or -1 throws.
            if (variantOrdinal < 0 || childIndex < 0 || childIndex >= 256) {
                throw new IllegalArgumentException(
                        "v8 primary outpost candidate identity is invalid");
            }
        }
    }

    private record V8PrimaryOutpostCandidateCache(
            long routingRevision,
            List<V8PrimaryOutpostCandidate> candidates) {
        private V8PrimaryOutpostCandidateCache {
            // List.copyOf gives an unmodifiable copy and throws on a null list or null element, so
            // later changes to the caller's list do not reach the cache.
            candidates = List.copyOf(Objects.requireNonNull(candidates,
                    "v8 primary outpost cached candidates"));
        }
    }

    private record V8BroadPrefixAttempt(
            List<BroadPlacement> placements,
            V8PrimaryOutpostCandidate primaryOutpost,
            int coverageWitnessFloor) {
        private V8BroadPrefixAttempt {
            placements = List.copyOf(Objects.requireNonNull(
                    placements, "v8 broad prefix placements"));
            Objects.requireNonNull(primaryOutpost, "v8 broad prefix primary outpost");
            // The floor must lie between 2 and the placement count; with three placements only a
            // floor of 2 or 3 is accepted.
            if (placements.size() < 2
                    || coverageWitnessFloor < 2
                    || coverageWitnessFloor > placements.size()) {
                throw new IllegalArgumentException(
                        "v8 broad prefix lacks a covered owner/outpost interval");
            }
        }
    }

    static final class V8CoverageRepairPermit {
        private boolean available = true;

        /**
         * Grants only when exactly 15 placements come with a floor of -1; any other input returns
         * false and leaves the permit available.
         */
        boolean tryAcquire(int placementCount, int coverageWitnessFloor) {
            if (!available
                    || placementCount != 15
                    || coverageWitnessFloor != -1) {
                return false;
            }
            // Cleared before returning true, so every later call on this instance returns false.
            available = false;
            return true;
        }
    }

    private enum BroadStencilMode {
        ORDINARY,
        SUPPORT_REQUIRED
    }

}
