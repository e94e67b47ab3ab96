/*
 * Value types shared by read closures, preflight plans and captures. ColumnPosition's ordering is
 * what fixes the iteration and hashing order of every sorted map built over columns.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.util.Comparator;
import java.util.Objects;

/** The pieces an exact terrain patch is made of: columns, their Y intervals and cell facts. */
public final class ExactTerrainPatch {
    private ExactTerrainPatch() {
    }

    /** A block column, ordered z first, then x. */
    public record ColumnPosition(int x, int z) implements Comparable<ColumnPosition> {
        /**
         * Orders by z first, then x, so the sorted maps over columns run row by row.
         */
        private static final Comparator<ColumnPosition> ORDER =
                Comparator.comparingInt(ColumnPosition::z).thenComparingInt(ColumnPosition::x);

        @Override
        public int compareTo(ColumnPosition other) {
            return ORDER.compare(this, other);
        }

        public int chunkX() {
            // floorDiv rounds toward negative infinity, so x=-1 gives chunk -1, where x/16 would
            // give 0.
            return Math.floorDiv(x, 16);
        }

        public int chunkZ() {
            return Math.floorDiv(z, 16);
        }
    }

    /** The cells from minimumY up to, not including, maximumYExclusive. */
    public record YInterval(int minimumY, int maximumYExclusive) {
        public YInterval {
            // An interval with equal bounds is empty and is rejected along with an inverted one.
            if (minimumY >= maximumYExclusive) {
                throw new IllegalArgumentException("Empty or inverted Y interval");
            }
        }

        public long cellCount() {
            // Uses long arithmetic so that a wide interval, such as MIN_VALUE to MAX_VALUE, does
            // not overflow.
            return (long) maximumYExclusive - minimumY;
        }
    }

    /** What a cell is made of. */
    public enum Substance {
        AIR,
        SOLID,
        WATER,
        LAVA,
        OTHER_FLUID
    }

    /** The classifier's facts about one cell: its substance and whether it bears from above. */
    public record CellFacts(Substance substance, boolean fullSupport) {
        public CellFacts {
            Objects.requireNonNull(substance, "substance");
        }
    }
}
