/*
 * Holds the counts of one search stage; construction rejects a negative index or limit, and more
 * checked combinations than the stage's exact limit.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

/** One doubling stage of the exact trader-combination search. */
public record TraderCombinationSearchStage(
    int stageIndex,
    long exactLimit,
    long checkedCombinations,
    boolean complete,
    boolean found
) {
  public TraderCombinationSearchStage {
    if (stageIndex < 0 || exactLimit < 0L || checkedCombinations < 0L
        || checkedCombinations > exactLimit) {
      throw new IllegalArgumentException("invalid trader-combination search stage");
    }
  }
}
