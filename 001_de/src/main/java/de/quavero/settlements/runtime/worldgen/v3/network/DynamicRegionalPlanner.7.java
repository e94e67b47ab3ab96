/*
 * Defines the validated value types and callback contracts for a regional settlement planner's
 * search. Cells and band placements enforce their own invariants in compact constructors. A
 * constraint interface checks each candidate value against the selected prefix and reports
 * rejections as a bit mask of conflicts. Terminal checks on a retained prefix fall back to the
 * full-depth check unless a constraint overrides them.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    /**
     * Callback contract whose enter and leave calls take the same trader and candidate index pair;
     * the boolean results of enter and complete go back to whatever drives the walk.
     */
    interface FineCartesianVisitor {
        boolean enter(int traderIndex, int candidateIndex);

        void leave(int traderIndex, int candidateIndex);

        boolean complete();
    }

    enum FineCspTerminalStatus {
        ACCEPT,
        CONTINUE,
        REJECT
    }

    public enum FailureCode {
        DENSITY_CAP_INSUFFICIENT,
        INSUFFICIENT_USABLE_SITE_CANDIDATES,
        TRADER_ENVELOPE_SEPARATION,
        LOCAL_ENVELOPE_CERTIFICATION,
        REGIONAL_GRAPH_DISCONNECTED,
        REGIONAL_ROUTE_BUDGET_EXCEEDED
    }

    public record UsableCell(
            RegionalSettlementPlan.Point point,
            int surfaceY,
            int inlandClearanceBlocks,
            int suitabilityScore) {
        public UsableCell {
            point = Objects.requireNonNull(point, "analytical cell point");
            // Casting to long before Math.abs keeps Integer.MIN_VALUE from staying negative and
            // slipping past the bound; for example, x = 30_000_001 is rejected and 30_000_000 is
            // accepted.
            if (Math.abs((long) point.x()) > 30_000_000L
                    || Math.abs((long) point.z()) > 30_000_000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }

    private record C3BandPlacement(List<C3Placement> ordered, C3Coverage coverage) {
        private C3BandPlacement {
            ordered = List.copyOf(ordered);
            Objects.requireNonNull(coverage, "C3 band coverage");
            // Only complete placements of 7 through 15 entries pass. The list is copied first, so
            // later changes to the caller's list cannot break this bound.
            if (ordered.size() < 7 || ordered.size() > 15) {
                throw new IllegalArgumentException("invalid complete C3 band placement");
            }
        }
    }

    record FineCspValueCheck(boolean accepted, long conflictMask) {
        /**
         * One shared instance serves every accepted value, since an accepted check must carry a
         * zero mask.
         */
        private static final FineCspValueCheck ACCEPTED = new FineCspValueCheck(true, 0L);

        FineCspValueCheck {
            // A negative long would mean bit 63 is set, and such a mask is refused.
            if (conflictMask < 0L) {
                throw new IllegalArgumentException("negative C3 fine CSP value conflict");
            }
            if (accepted && conflictMask != 0L) {
                throw new IllegalArgumentException(
                        "accepted C3 fine CSP value cannot carry a conflict");
            }
        }

        static FineCspValueCheck acceptedValue() {
            return ACCEPTED;
        }

        /**
         * A zero mask is allowed here, which gives a rejection that names no conflicting bit.
         */
        static FineCspValueCheck rejected(long conflictMask) {
            return new FineCspValueCheck(false, conflictMask);
        }
    }

    interface FineCspConstraint {
        FineCspValueCheck checkValue(
                int depth,
                int candidateIndex,
                int[] selected,
                int selectedPrefixLength,
                FineCspWorkCharger work);

        default FineCspForwardCheck forwardCheck(
                int depth,
                int[] selected,
                int selectedPrefixLength,
                FineCspWorkCharger work) {
            // By default no pruning happens before values are tried at the next depth.
            return FineCspForwardCheck.supported();
        }

        FineCspTerminalCheck terminalAtDepth(
                int[] selected,
                int fullLength,
                FineCspWorkCharger work);

        default FineCspTerminalCheck terminalAtRetainedPrefix(
                int[] selected,
                int fullLength,
                int retainedPrefixLength,
                FineCspWorkCharger work) {
            // The default ignores retainedPrefixLength and checks the array at full length, so a
            // constraint that can judge a shorter prefix must override this.
            return terminalAtDepth(selected, fullLength, work);
        }
    }

}
