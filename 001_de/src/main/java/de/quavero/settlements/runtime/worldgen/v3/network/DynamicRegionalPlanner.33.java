/*
 * Defines small value types for regional placement planning, each of which validates its fields in
 * its compact constructor so that an invalid instance cannot be built. The records carry
 * analytical cell evidence, an earlier trader's envelope and anchor, and an attempt stamped with a
 * routing revision, while a one-method interface lets callers charge work units by phase.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class DynamicRegionalPlanner {

    /** Analytical usability input for one zone cell. */
    public record UsableCell(RegionalSettlementPlan.Point point, int surfaceY, int inlandClearanceBlocks,
                             int suitabilityScore) {
        public UsableCell {
            point = Objects.requireNonNull(point, "analytical cell point");
            // Widening to long before Math.abs keeps -2147483648 from staying negative, so it
            // becomes 2147483648 and is rejected.
            long absoluteX = Math.abs((long) point.x());
            long absoluteZ = Math.abs((long) point.z());
            // The bound is inclusive: 30,000,000 passes, while 30,000,001 on either axis throws.
            if (absoluteX > 30_000_000L || absoluteZ > 30_000_000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            // Zero is accepted for both values and only negatives throw, and surfaceY is not
            // range-checked.
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }

    /**
     * Local envelope of an earlier fleet trader, together with its anchor, that
     * later traders must stay separated from.
     */
    record FleetTraderEnvelope(String locationId, LocalPlaceEnvelope envelope, RegionalSettlementPlan.Point anchor) {
        FleetTraderEnvelope {
            // A whitespace-only id such as "  " is rejected along with null.
            if (locationId == null || locationId.isBlank()) {
                throw new IllegalArgumentException("fleet trader envelope needs a location id");
            }
            Objects.requireNonNull(envelope, "fleet trader local envelope");
            Objects.requireNonNull(anchor, "fleet trader envelope anchor");
        }
    }

    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long units, String phase);
    }

    private record RoutingStampedPlacementAttempt(
            PlacementAttempt attempt,
            long routingAuthorityRevision) {
        private RoutingStampedPlacementAttempt {
            Objects.requireNonNull(attempt, "routing-stamped placement attempt");
            // A revision of zero is valid.
            if (routingAuthorityRevision < 0L) {
                throw new IllegalArgumentException("negative placement routing-authority revision");
            }
        }
    }

}
