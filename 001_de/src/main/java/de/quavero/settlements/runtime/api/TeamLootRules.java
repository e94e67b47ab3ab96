/*
 * Turns a loot stage, the recipient's search rank and the best teammate rank into a scaling value
 * of 1.0 or more.
 */
package de.quavero.settlements.runtime.api;

final class TeamLootRules {
    private TeamLootRules() {}
    static double teamStageBonus(int otherRank) {
        if (otherRank < 0 || otherRank > 5) throw new IllegalArgumentException("invalid team rank");
        // Ranks 0 to 3 give no bonus, rank 4 gives 0.1 and rank 5 gives 0.3.
        return otherRank <= 3 ? 0.0 : otherRank == 4 ? 0.1 : 0.3;
    }
    static double step(int stage, int searchRank, int otherRank) {
        if (stage < 1 || stage > 6 || searchRank < 0 || searchRank > 5)
            throw new IllegalArgumentException("invalid loot-stage input");
        double team = teamStageBonus(otherRank);
        if (team == 0.0) {
            // Example: stage 3 with search rank 2 and no bonus gives 1 + (3*1.1 - 1)*0.25 = 1.575;
            // with team rank 5 the result is 1 + (3*1.4 - 1)*0.25 = 1.8.
            return searchRank == 0 ? 1.0 + (stage - 1) * 0.25
                    : 1.0 + ((stage * (1.0 + searchRank * 0.05) - 1.0) * 0.25);
        }
        return 1.0 + ((stage * (1.0 + searchRank * 0.05 + team) - 1.0) * 0.25);
    }
}
