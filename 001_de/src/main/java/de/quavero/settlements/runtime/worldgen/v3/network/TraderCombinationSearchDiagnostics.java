/*
 * Records the counters and stage list of a staged trader-combination search. The compact
 * constructor copies both lists, replaces a null failureReason with "none", and rejects any set of
 * counters that contradict one another. Stages must be indexed 0, 1, 2… in list order. A search
 * that completed without building the cheap graph must report plain Cartesian counters and no
 * stages.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import java.util.List;
import java.util.Objects;

/** Accounting for a staged trader-combination search. */
public record TraderCombinationSearchDiagnostics(
    List<TraderCombinationSearchStage> stages,
    int arity,
    List<Integer> candidateCounts,
    long fullGraphCandidates,
    long fullGraphPairs,
    long compatiblePairs,
    long possibleCombinations,
    long compatibleCombinations,
    long prePrunedCombinations,
    long exactCheckedCombinations,
    long cacheHits,
    boolean completeCheapGraphBuilt,
    boolean searchComplete,
    boolean artificialTopK,
    long elapsedNanos,
    long allocatedBytes,
    String failureReason
) {
  public TraderCombinationSearchDiagnostics {
    stages = stages == null ? List.of() : List.copyOf(stages);
    candidateCounts = candidateCounts == null ? List.of() : List.copyOf(candidateCounts);
    failureReason = Objects.requireNonNullElse(failureReason, "none");
    // Rules kept: one candidate count per arity slot; fullGraphCandidates equals their sum, e.g.
    // counts [3,4] require 7; prePruned equals possible minus compatible, e.g. 10 and 6 require 4;
    // allocatedBytes may be -1 but not lower. Any instance with artificialTopK set is rejected, so
    // terminatedByArtificialTopK returns false on every instance.
    if (arity < 1 || arity > 3 || candidateCounts.size() != arity
        || candidateCounts.stream().anyMatch(count -> count == null || count < 0)
        || fullGraphCandidates != candidateCounts.stream().mapToLong(Integer::longValue).sum()
        || fullGraphPairs < 0L || compatiblePairs < 0L || compatiblePairs > fullGraphPairs
        || possibleCombinations < 0L || compatibleCombinations < 0L
        || compatibleCombinations > possibleCombinations
        || prePrunedCombinations != possibleCombinations - compatibleCombinations
        || exactCheckedCombinations < 0L || exactCheckedCombinations > compatibleCombinations
        || cacheHits < 0L || elapsedNanos < 0L || allocatedBytes < -1L
        || artificialTopK) {
      throw new IllegalArgumentException("invalid trader-combination search diagnostics");
    }
    // Example: searchComplete true and completeCheapGraphBuilt false with 12 possible combinations
    // require no stages, zero pair counts, 12 compatible and 0 pre-pruned.
    boolean matrixFreeComplete = searchComplete && !completeCheapGraphBuilt;
    if (matrixFreeComplete && (!stages.isEmpty() || fullGraphPairs != 0L || compatiblePairs != 0L
        || compatibleCombinations != possibleCombinations || prePrunedCombinations != 0L)) {
      throw new IllegalArgumentException("a complete matrix-free search must publish Cartesian counters");
    }
    // The stage at list position i must report stageIndex i.
    for (int index = 0; index < stages.size(); index++) {
      if (stages.get(index).stageIndex() != index) {
        throw new IllegalArgumentException("trader-combination stages must be consecutively ordered");
      }
    }
  }

  /**
   * One exactLimit per stage, in stage order; empty when no stages were recorded.
   */
  public List<Long> searchStageLimits() {
    return stages.stream().map(TraderCombinationSearchStage::exactLimit).toList();
  }

  public boolean terminatedByArtificialTopK() {
    return artificialTopK;
  }

  public long exactChecked() {
    return exactCheckedCombinations;
  }

  public long prePruned() {
    return prePrunedCombinations;
  }

  /**
   * Same condition as in the constructor check above.
   */
  boolean matrixFreeComplete() {
    return searchComplete && !completeCheapGraphBuilt;
  }
}
