/*
 * Holds a macro zone with its local place templates, and defines a private record that stores a
 * non-empty point domain as three parallel arrays of equal length, cloned on construction so later
 * writes to the caller's arrays cannot reach it.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntArrays;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class C3LocalPlaceCatalog {
    private final MacroZone zone;
    private final List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates;

    /** Parallel arrays of fine point keys, their surface heights and owning cells; copied defensively. */
    private record LazyFineDomain(long[] pointKeys, int[] surfaceYs, int[] ownerIndexes) {
        private LazyFineDomain {
            pointKeys = pointKeys.clone();
            surfaceYs = surfaceYs.clone();
            ownerIndexes = ownerIndexes.clone();
            // Checks run on the clones. An empty domain is rejected, and so is any length
            // mismatch, such as 3 keys with 2 heights.
            if (pointKeys.length == 0 || pointKeys.length != surfaceYs.length
                    || pointKeys.length != ownerIndexes.length) {
                throw new IllegalArgumentException("invalid C3 lazy compact domain");
            }
        }
    }

}
