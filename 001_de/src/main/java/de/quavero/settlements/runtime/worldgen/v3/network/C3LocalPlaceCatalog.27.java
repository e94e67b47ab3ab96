/*
 * Declares a catalog tied to one macro zone, plus a nested holder for the state of a fine prefix
 * search: a zone grid, template variant lists, two-dimensional bit-set tables, fixed limits and
 * running counters.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongArrays;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

public final class C3LocalPlaceCatalog {
    private final MacroZone zone;

    /**
     * Being a static nested class, it keeps no reference to an enclosing catalog or its zone.
     */
    static final class FinePrefixSearch {
        private final DynamicRegionalPlanner.ZoneGrid grid;
        private final ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants;
        private final BitSet[][] support;
        private final FineComponentDomain domain;
        private final BitSet[][] blocked;
        private final BitSet[][] exactBlocked;
        private final int[][] availableCount;
        private final LongArrayList blockedTrail = new LongArrayList();
        private final int[] rowXs;
        private final int[] rowStarts;
        /**
         * Together with selectedVariants, it has a fixed length of 15, so at most 15 entries fit
         * in either array.
         */
        private final int[] selectedCells = new int[15];
        private final int[] selectedVariants = new int[15];
        /**
         * The four maximum values are final and stay fixed for the object's lifetime, while the
         * four counters declared below are mutable and start at zero.
         */
        private final long maximumSearchStates;
        private final long maximumConflictChecks;
        private final long maximumRankWork;
        private final long maximumScannedPoints;
        private final ExactLocalPlacementUnaryMask exactUnaryMask;
        private final BitSet rankedDistanceCandidates = new BitSet();
        /**
         * Both ranked distance arrays are not final and stay null until assigned.
         */
        private long[] rankedTargetDistances;
        private long[] rankedNearestDistances;
        private int selectedCount;
        private long exploredStates;
        private long conflictChecks;
        private long rankWork;
        private long scannedPoints;
    }
}
