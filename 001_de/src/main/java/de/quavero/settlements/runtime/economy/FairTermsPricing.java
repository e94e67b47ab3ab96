/*
 * Converts a Fair Terms rank of 0 to 5 into 500 basis points per rank and adds a heavy-equipment
 * allowance of 0 or 500, capped at 2500. The result goes to TraderQuoteRules for buy and sell
 * quotes, and sell quotes are then clamped below 75% of the buy price.
 */
package de.quavero.settlements.runtime.economy;

import java.math.BigInteger;

/**
 * Fair Terms price adjustment: rank and heavy-equipment allowance combine into
 * basis points, capped at 2500.
 */
public final class FairTermsPricing {
    private FairTermsPricing() {}

    public static int basisPoints(int rank) {
        if (rank < 0 || rank > 5)
            throw new IllegalArgumentException("invalid Fair Terms rank");
        // Rank 3 gives 1500 basis points.
        return rank * 500;
    }

    public static int basisPoints(int rank, int equipmentBasisPoints) {
        if (equipmentBasisPoints != 0 && equipmentBasisPoints != 500)
            throw new IllegalArgumentException("invalid equipment quote");
        // Rank 5 with equipment gives 3000, which is capped to 2500; rank 4 with equipment reaches
        // the cap exactly.
        return Math.min(2_500,
                basisPoints(rank) + equipmentBasisPoints);
    }

    public static int encodedRank(int rank) {
        // Negative ranks encode as 0, and ranks 0 to 5 encode as 1 to 6. A rank above 5 throws
        // through basisPoints.
        return rank < 0 ? 0 : basisPoints(rank) / 500 + 1;
    }

    public static int decodedRank(int encoded) {
        // Inverse of encodedRank: 0 and anything outside 1 to 6 decode to -1.
        return encoded < 1 || encoded > 6 ? -1 : encoded - 1;
    }

    public static int buy(int baseUnitPrice, int quantity, int rank) {
        return buy(baseUnitPrice, quantity, rank, 0);
    }

    public static int buy(int baseUnitPrice, int quantity, int rank,
            int equipmentBasisPoints) {
        return TraderQuoteRules.buy(baseUnitPrice, quantity,
                basisPoints(rank, equipmentBasisPoints));
    }

    public static int sell(TraderQuoteRules.Terms terms, int quantity,
            int maximumDamage, int damage, int rank) {
        return sell(terms, quantity, maximumDamage, damage, rank, 0);
    }

    /**
     * Sell quote kept strictly below 75% of the buy price for the same
     * quantity.
     */
    public static int sell(TraderQuoteRules.Terms terms, int quantity,
            int maximumDamage, int damage, int rank,
            int equipmentBasisPoints) {
        int quoted = TraderQuoteRules.sell(terms, quantity,
                maximumDamage, damage,
                basisPoints(rank, equipmentBasisPoints));
        // BigInteger keeps price times quantity times 7500 from overflowing.
        java.math.BigInteger cheapestNumerator =
                java.math.BigInteger.valueOf(terms.buyUnitPrice())
                        .multiply(java.math.BigInteger.valueOf(quantity))
                        .multiply(java.math.BigInteger.valueOf(7_500L));
        // Subtracting one before the floor division keeps the ceiling strictly below 75%. A buy
        // price of 4 and quantity 1 give 29999 / 10000 = 2, where exactly 75% would be 3.
        java.math.BigInteger ceiling = cheapestNumerator
                .subtract(java.math.BigInteger.ONE)
                .divide(java.math.BigInteger.valueOf(10_000L));
        return java.math.BigInteger.valueOf(quoted).min(ceiling)
                .intValueExact();
    }
}
