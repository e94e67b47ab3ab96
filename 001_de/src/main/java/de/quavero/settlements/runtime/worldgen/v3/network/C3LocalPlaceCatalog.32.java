/*
 * Groups the value types for C3 v8 coverage improvements, a minimum-prefix failure carrying an
 * ordinal, and a two-value broad stencil mode.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

public final class C3LocalPlaceCatalog {

    /**
     * The compact constructor rejects a negative candidate index or squared distance, so every
     * instance holds only non-negative values.
     */
    record V8CoverageImprovement(int candidateIndex, long maximumSquaredDistance) {
        V8CoverageImprovement {
            if (candidateIndex < 0 || maximumSquaredDistance < 0L) {
                throw new IllegalArgumentException("invalid C3 v8 coverage improvement");
            }
        }
    }

    /// Coverage improvement together with the replacement ordinal and candidate index that produced it,
    /// and the candidate's squared distance to the farthest uncovered witness.
    private record V8AppliedCoverageImprovement(
            int ordinal,
            int candidateIndex,
            long maximumSquaredDistance,
            long witnessSquaredDistance
    ) {
        private V8AppliedCoverageImprovement {
            // Unlike the unapplied record, the ordinal must also be at least 2, so ordinals 0 and
            // 1 cannot be stored here.
            if (ordinal < 2 || candidateIndex < 0 || maximumSquaredDistance < 0L || witnessSquaredDistance < 0L) {
                throw new IllegalArgumentException("invalid applied C3 v8 coverage improvement");
            }
        }
    }

    private static final class MinimumPrefixMissing extends IllegalStateException {
        private static final long serialVersionUID = 1L;

        private final int ordinal;

        /**
         * The ordinal is stored without any check, so an out-of-range value only surfaces when
         * externalFailure is called.
         */
        private MinimumPrefixMissing(int ordinal, String message) {
            super(message);
            this.ordinal = ordinal;
        }

        /**
         * Ordinals 0 through 6 yield a plain IllegalStateException with the same message, which
         * hides this subclass and its ordinal; any other ordinal throws from inside the switch
         * instead of returning.
         */
        private IllegalStateException externalFailure() {
            return switch (ordinal) {
                case 0, 1, 2, 3, 4, 5, 6 -> new IllegalStateException(getMessage());
                default -> throw new IllegalStateException("invalid C3 minimum-prefix failure ordinal");
            };
        }
    }

    private enum BroadStencilMode {
        ORDINARY,
        SUPPORT_REQUIRED
    }

}
