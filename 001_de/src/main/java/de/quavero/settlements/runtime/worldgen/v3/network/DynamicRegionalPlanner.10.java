/*
 * Declares the building blocks of a fine constraint search over local place candidates: a callback
 * that reserves work units per named phase, an immutable result for checking one value, an
 * interface that reports coverage cells, envelopes by depth and candidate coordinates and checks a
 * selected prefix, and a private search class that implements that interface.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.List;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long units, String phase);
    }

    /**
     * The constructor enforces two rules: the mask is never negative, and an accepted result
     * carries a zero mask. A rejected result with a zero mask passes both checks.
     */
    record FineCspValueCheck(boolean accepted, long conflictMask) {
        /**
         * One shared instance serves every accepted check, since an accepted result can only hold
         * mask zero.
         */
        private static final FineCspValueCheck ACCEPTED = new FineCspValueCheck(true, 0L);
        FineCspValueCheck {
            if (conflictMask < 0L) {
                throw new IllegalArgumentException("negative C3 fine CSP value conflict");
            }
            if (accepted && conflictMask != 0L) {
                throw new IllegalArgumentException("accepted C3 fine CSP value cannot carry a conflict");
            }
        }

        static FineCspValueCheck acceptedValue() {
            return ACCEPTED;
        }

        static FineCspValueCheck rejected(long conflictMask) {
            return new FineCspValueCheck(false, conflictMask);
        }
    }

    interface FineSparseCoverageAuthority {
        List<UsableCell> coverageCells();
        LocalPlaceEnvelope envelopeAtDepth(int depth);
        int candidateX(int candidate);
        int candidateZ(int candidate);
        void requireExactPlacement(int[] selectedCandidates, int selectedDepth);
        long selectedPrefixRevision(int[] selectedCandidates, int selectedDepth);
    }

    private static final class FineCspProductionSearch implements FineSparseCoverageAuthority {
        private final ZoneGrid input;
        private final C3LocalPlaceCatalog catalog;
        private final PlacementContext placements;
        private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
        /**
         * This is the only non-final field, so it can change during a search.
         */
        private int activeMinimumTargetCount;
        private final int[][] traderCandidateOrders;
        private final int[] ordinalByDepth;
        private final int[] traderIndexByDepth;
        private final FineCspArena arena;
        private final FineStaticGeometryDomains geometryDomains;
        private final FinePairNogoodEndpointGuard pairNogoodEndpointGuard;
        private final LocalPlaceEnvelope.PlacedEnvelope[] rankingPrefixEnvelopes;
    }
}
