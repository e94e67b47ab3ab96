/*
 * Maps contract rank 0..5 to a promotion chance of rank × 10 percent, tested against a percentile
 * of 0..99, and maps rarity names to 0..3, with -1 for null or unknown names.
 */
package de.quavero.settlements.runtime.economy;

/** Contract-rank promotion and rarity lookup for trader stages. */
final class TraderStageRules {

    private TraderStageRules() {}

    static int points(int rank) {
        if (rank < 0 || rank > 5) {
            throw new IllegalArgumentException("contract rank must be 0..5");
        }
        return rank * 10;
    }

    static boolean promotes(int rank, int stablePercentile) {
        if (stablePercentile < 0 || stablePercentile >= 100) {
            throw new IllegalArgumentException("percentile");
        }
        // Example: rank 3 gives 30, so percentile 29 promotes and 30 does not; rank 0 never
        // promotes.
        return stablePercentile < points(rank);
    }

    static int rarity(String value) {
        if (value == null) {
            return -1;
        }
        return switch (value) {
            case "common" -> 0;
            case "uncommon" -> 1;
            case "rare" -> 2;
            case "epic" -> 3;
            default -> -1;
        };
    }
}
