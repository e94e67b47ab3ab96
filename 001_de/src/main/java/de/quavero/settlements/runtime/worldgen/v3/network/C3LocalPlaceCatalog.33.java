/*
 * Defines a private exception that carries an ordinal and converts to a plain
 * IllegalStateException, a two-value stencil mode enum, and a generic resolver that takes an
 * ordinal plus the prefix accepted so far and may yield the next element.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntFunction;

public final class C3LocalPlaceCatalog {

    private static final class MinimumPrefixMissing
            extends IllegalStateException {
        private static final long serialVersionUID = 1L;

        private final int ordinal;

        private MinimumPrefixMissing(int ordinal, String message) {
            super(message);
            this.ordinal = ordinal;
        }

        /**
         * Only ordinals 0 to 6 pass; any other value, such as 7 or -1, throws here instead of
         * returning. The returned exception copies only the message, so the ordinal and this
         * subclass type are lost.
         */
        private IllegalStateException externalFailure() {
            if (ordinal < 0 || ordinal >= 7) {
                throw new IllegalStateException(
                        "invalid C3 minimum-prefix failure ordinal");
            }
            return new IllegalStateException(getMessage());
        }
    }

    private enum BroadStencilMode {
        ORDINARY,
        SUPPORT_REQUIRED
    }

    @FunctionalInterface
    interface PrefixResolver<T> {
        /**
         * An empty Optional means no element was resolved for this ordinal given the accepted
         * prefix.
         */
        Optional<T> resolve(int ordinal, List<T> acceptedPrefix);
    }

}
