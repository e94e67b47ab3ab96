/*
 * Drives LazyC3CandidateSearch with a hand-written Authority over two owners and two ordinals. It
 * shows that a candidate page opened late in the search is still searched before the search gives
 * up. Candidate ids come from candidateId(owner, place). The authority decides cheap support and
 * compatibility by fixed rules and reports no terminal conflict. Its exact check rejects one
 * candidate, leaving a single consistent pair that the search must return.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

/** The lazy C3 candidate search that the regional planner runs for each zone's places. */
class LazyC3CandidateSearchJobTest {

    /**
     * Owner 0's places 1 and 2 and its coarse place 0, and owner 1's place 1. The ids come from
     * candidateId rather than literals, so the test does not depend on the id encoding.
     */
    private static final int P_FINE_1 = LazyC3CandidateSearch.candidateId(0, 1);
    private static final int P_FINE_2 = LazyC3CandidateSearch.candidateId(0, 2);
    private static final int P_COARSE = LazyC3CandidateSearch.candidateId(0, 0);
    private static final int Q_FINE_1 = LazyC3CandidateSearch.candidateId(1, 1);

    @Test
    void aPageOpenedByTheLastTraversalIsSearchedBeforeExhaustion() {
        // Owner 1's page is open from the start. Rejecting owner 0's coarse place at ordinal 1
        // opens owner 0's page after ordinal 0 has passed it; the only valid pair lies there.
        LazyC3CandidateSearch.Authority<String> authority = new LazyC3CandidateSearch.Authority<>() {
            @Override
            public int[] ownerOrder(int ordinal, int[] selected, int selectedDepth) {
                // Both ordinals try owner 0 before owner 1.
                return new int[]{0, 1};
            }

            @Override
            public int[] expansionOwnerOrder(int targetCount) {
                // Only owner 1 is listed for expansion, so owner 0's page is never opened through
                // this route.
                return new int[]{1};
            }

            @Override
            public int initialOwnerPageCount(int targetCount) {
                return 1;
            }

            @Override
            public boolean cheapSupported(int ordinal, int candidateId) {
                // Ordinal 0 supports P_FINE_1 and Q_FINE_1; ordinal 1 supports P_COARSE and
                // P_FINE_2. The search therefore chooses among these two by these two.
                return ordinal == 0
                        ? candidateId == P_FINE_1 || candidateId == Q_FINE_1
                        : candidateId == P_COARSE || candidateId == P_FINE_2;
            }

            @Override
            public boolean cheapCompatible(int ordinal, int candidateId, int[] selected, int selectedDepth) {
                // P_FINE_2 fits only when P_FINE_1 was chosen at depth 0; every other candidate
                // fits any selection.
                return candidateId != P_FINE_2 || selected[0] == P_FINE_1;
            }

            @Override
            public int terminalConflictDepth(int[] selected, int targetCount) {
                // -1 means no selection is ever reported as conflicting at any depth.
                return -1;
            }

            @Override
            public long revision() {
                return 0L;
            }

            @Override
            public LazyC3CandidateSearch.ExactDecision<String> exact(
                    int ordinal, int candidateId, int[] complete, int targetCount) {
                // Only P_COARSE at ordinal 1 fails the exact check. With P_FINE_2 tied to P_FINE_1
                // above, {P_FINE_1, P_FINE_2} is the only pair that passes every check.
                return ordinal == 1 && candidateId == P_COARSE
                        ? LazyC3CandidateSearch.ExactDecision.reject(0L, "surface water")
                        : LazyC3CandidateSearch.ExactDecision.accept(0L, "place " + candidateId);
            }
        };
        LazyC3CandidateSearch<String> search = new LazyC3CandidateSearch<>(
                "inputs", 2, 2, 100_000L, 100L, 64, authority);
        // candidateIds lists the chosen candidate per ordinal in order: P_FINE_1 for ordinal 0,
        // then P_FINE_2 for ordinal 1.
        assertArrayEquals(new int[]{P_FINE_1, P_FINE_2}, search.searchBand(2, 2).candidateIds());
    }
}
