/*
 * Declares a catalog with a validated diagnostics record for a lazy support cache and a private
 * authority for lazy C3 candidate search that holds per-instance work budgets, accepted primary
 * outpost selections, exact-context ids and prefix rankings.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.v3.plan.WorldBlueprintV3;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class C3LocalPlaceCatalog {

    record LazySupportDiagnostics(
            long hits,
            long misses,
            long evictions,
            int entries,
            int capacity) {
        /**
         * Rejects negative counters, a capacity of zero or less, and more entries than capacity;
         * for example, entries 5 with capacity 4 throws IllegalArgumentException.
         */
        LazySupportDiagnostics {
            if (hits < 0L
                    || misses < 0L
                    || evictions < 0L
                    || entries < 0
                    || capacity <= 0
                    || entries > capacity) {
                throw new IllegalArgumentException("invalid C3 lazy support-cache diagnostics");
            }
        }
    }

    private static final class PersistentLazyAuthority
            implements LazyC3CandidateSearch.Authority<
                    GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> {
        private final LazyPreparation preparation;
        private final LazySessionConstraints constraints;
        private final int spatialOwnerCount;
        private final int maximumVariantCount;
        private final int ownerCount;
        private final boolean ownerCoverageOrderIdentical;
        /**
         * Each authority instance builds its own scan budget, capped at 50,000,000, and its own
         * rank budget, capped at 20,000,000, so instances do not share spent work.
         */
        private final LazyCumulativeWorkBudget scanWork =
                new LazyCumulativeWorkBudget("scan-work-budget", 50000000L);
        private final LazyCumulativeWorkBudget rankWork =
                new LazyCumulativeWorkBudget("rank-work-budget", 20000000L);
        private final HashMap<PrimaryOutpostSelectionKey, LazyPrimaryTraderOutpostSelection>
                acceptedPrimaryOutposts = new HashMap<>();
        /**
         * Maps each exact outpost context to a Long id; the counter below starts at -1.
         */
        private final HashMap<PrimaryOutpostExactContext, Long> primaryOutpostExactContexts =
                new HashMap<>();
        private long nextPrimaryOutpostExactContext = -1L;

        /**
         * Fixed at 15 slots, and every slot is null until assigned.
         */
        private final PrefixRanking[] prefixRankings = new PrefixRanking[15];
    }

}
