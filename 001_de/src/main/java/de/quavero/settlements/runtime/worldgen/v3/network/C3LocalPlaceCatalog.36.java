/*
 * Holds a nested record pairing a coarse stencil offset and its index with that offset's edges,
 * all checked when built.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import it.unimi.dsi.fastutil.ints.IntArrays;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class C3LocalPlaceCatalog {

    record CoarseOffsetCheck(
            RegionalSettlementPlan.Point offset,
            int offsetIndex,
            List<StencilEdge> edges
    ) {
        CoarseOffsetCheck {
            Objects.requireNonNull(offset, "C3 coarse stencil offset");
            if (offsetIndex < 0) {
                throw new IllegalArgumentException("C3 coarse stencil offset index is negative");
            }
            // List.copyOf rejects a null list or null edges and returns an unmodifiable copy,
            // detached from the caller's list.
            edges = List.copyOf(edges);
        }
    }

}
