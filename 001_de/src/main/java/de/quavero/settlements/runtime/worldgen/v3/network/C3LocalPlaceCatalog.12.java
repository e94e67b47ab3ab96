/*
 * Holds private immutable value types for a bitmask coverage search over candidates: a partition
 * of candidate masks with per-candidate served-cell counts, beam-search states and expansions,
 * exact-search expansions, and labels for kinds of exact work. Each record's compact constructor
 * rejects null arrays and negative values, so bad state fails at construction.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public final class C3LocalPlaceCatalog {

    private record V8CoverageMaskPartition(
        int candidateCount,
        long[] masks,
        int[] servedCellCounts
    ) {
        private V8CoverageMaskPartition {
            if (candidateCount < 0) {
                throw new IllegalArgumentException(
                    "negative C3 v8 coverage-mask partition size"
                );
            }
            // Arrays are stored as passed, not copied, so later writes by the caller show through
            // the record.
            masks = Objects.requireNonNull(
                masks,
                "C3 v8 coverage-mask words"
            );
            servedCellCounts = Objects.requireNonNull(
                servedCellCounts,
                "C3 v8 coverage-mask served-cell counts"
            );
            // The served-count array must hold exactly one entry per candidate, so candidateCount
            // 3 needs a three-element array; the masks array length is not checked against the
            // count.
            if (servedCellCounts.length != candidateCount) {
                throw new IllegalArgumentException(
                    "C3 v8 coverage-mask served-count domain drifted"
                );
            }
        }
    }

    private enum V8CoverageExactWorkKind {
        STRUCTURE,
        WITNESS,
        UNION,
        EXPANSION,
        PROPAGATION,
        GEOMETRY,
        MEMO
    }

    private record V8CoverageBeamState(
        int[] candidateIndexes,
        long[] coveredWords,
        int coveredCount,
        int futureResidual
    ) {
        private V8CoverageBeamState {
            candidateIndexes = Objects.requireNonNull(
                candidateIndexes,
                "C3 v8 coverage-beam prefix"
            );
            coveredWords = Objects.requireNonNull(
                coveredWords,
                "C3 v8 coverage-beam covered words"
            );
            // Both counts may be zero, and the candidate prefix may be empty, which fits a
            // starting state.
            if (coveredCount < 0 || futureResidual < 0) {
                throw new IllegalArgumentException(
                    "negative C3 v8 coverage-beam coverage"
                );
            }
        }
    }

    private record V8CoverageBeamExpansion(int candidateIndex, int gain) {
        private V8CoverageBeamExpansion {
            // A gain of zero is accepted, so an expansion that covers nothing new is still valid.
            if (candidateIndex < 0 || gain < 0) {
                throw new IllegalArgumentException(
                    "invalid C3 v8 coverage-beam expansion"
                );
            }
        }
    }

    private record V8CoverageExactExpansion(
        int candidateIndex,
        boolean coversWitness,
        int gain
    ) {
        private V8CoverageExactExpansion {
            // The same checks apply here; coversWitness is not constrained by them.
            if (candidateIndex < 0 || gain < 0) {
                throw new IllegalArgumentException(
                    "invalid v8 exact-coverage expansion"
                );
            }
        }
    }

}
