/*
 * Describes coarse stencil support offsets for a macro zone, with each check's offset, index and
 * edges validated once when built.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.BitSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class C3LocalPlaceCatalog {

    private final MacroZone zone;

    interface LazyWorkRecorder {
        void record();
    }

    // One precomputed support offset: the point plus the routing edges checked with it.

    record CoarseOffsetCheck(RegionalSettlementPlan.Point offset, int offsetIndex, List<StencilEdge> edges) {

        /**
         * A null offset or a negative index, such as -1, fails here before the record exists; an
         * index of 0 is accepted.
         */
        CoarseOffsetCheck {
            Objects.requireNonNull(offset, "C3 coarse stencil offset");
            if (offsetIndex < 0) {
                throw new IllegalArgumentException("C3 coarse stencil offset index is negative");
            }
            // List.copyOf stores an unmodifiable copy, so later changes to the caller's list don't
            // reach the record; a null list or null edge throws NullPointerException.
            edges = List.copyOf(edges);
        }
    }

}
