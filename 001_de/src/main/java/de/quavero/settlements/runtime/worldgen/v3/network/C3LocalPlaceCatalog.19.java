/*
 * Holds small immutable value types that describe a primary outpost domain as at most 256 indexed
 * entries, and a lazy support cache's counters, which are validated when each record is built.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import it.unimi.dsi.fastutil.ints.IntArrays;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class C3LocalPlaceCatalog {

    private record PrimaryOutpostDomain(List<PrimaryOutpostDomainEntry> entries) {
        private PrimaryOutpostDomain {
            // List.copyOf takes an unmodifiable snapshot and rejects a null list or null elements,
            // so later changes to the caller's list do not reach this domain.
            entries = List.copyOf(Objects.requireNonNull(entries, "primary outpost proposal domain"));
            if (entries.size() > 256) {
                throw new IllegalArgumentException("primary outpost proposal domain exceeds one lazy page");
            }
        }

        private PrimaryOutpostDomainEntry entry(int child) {
            // An index outside 0 to size minus one, such as -1 or 256, yields null instead of
            // throwing.
            return child >= 0 && child < entries.size() ? entries.get(child) : null;
        }
    }

    interface LazyWorkRecorder {
        void record();
    }
    record LazySupportDiagnostics(
            long hits, long misses, long evictions, int entries, int capacity) {
        LazySupportDiagnostics {
            // Capacity must be positive and entries may not exceed it, so entries 5 with capacity
            // 4 is rejected.
            if (hits < 0L || misses < 0L || evictions < 0L
                    || entries < 0 || capacity <= 0 || entries > capacity) {
                throw new IllegalArgumentException("invalid C3 lazy support-cache diagnostics");
            }
        }
    }
}
