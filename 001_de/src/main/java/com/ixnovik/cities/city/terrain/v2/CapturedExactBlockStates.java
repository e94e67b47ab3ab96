/*
 * Palette-codes captured columns. Each column stores its distinct block and fluid state pairs
 * once, plus one int per cell that indexes them. Both records are immutable once built.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** The block and fluid states of captured columns, palette-coded. */
public final class CapturedExactBlockStates {
    private CapturedExactBlockStates() {
    }

    /** A block state and its fluid state in canonical text. */
    public record StatePair(String blockState, String fluidState) {
        public StatePair {
            Objects.requireNonNull(blockState, "block state");
            Objects.requireNonNull(fluidState, "fluid state");
        }
    }

    /** One column's cells as indices into the palette, in read order. */
    public record ColumnData(List<StatePair> palette, int[] stateIds) {
        public ColumnData {
            // Copies the palette and ids so that later changes to the caller's list or array
            // cannot reach this record.
            palette = List.copyOf(palette);
            stateIds = stateIds.clone();
            // Every id must fall in 0 up to palette size minus one. A palette of 3 accepts 0..2
            // and rejects -1 or 3, and an empty palette accepts only an empty id array.
            for (int id : stateIds) {
                if (id < 0 || id >= palette.size()) {
                    throw new IllegalArgumentException("Captured state id is outside its palette");
                }
            }
        }

        @Override
        public int[] stateIds() {
            // Returns a copy, so callers cannot change the stored ids.
            return stateIds.clone();
        }

        public StatePair state(int index) {
            // The index is the cell's position in read order. An index out of range throws
            // ArrayIndexOutOfBoundsException.
            return palette.get(stateIds[index]);
        }

        @Override
        public boolean equals(Object other) {
            // Compares the array by content, because a record's default equality would compare
            // array references.
            return other instanceof ColumnData data && data.palette.equals(palette)
                    && Arrays.equals(data.stateIds, stateIds);
        }

        @Override
        public int hashCode() {
            return 31 * palette.hashCode() + Arrays.hashCode(stateIds);
        }
    }
}
