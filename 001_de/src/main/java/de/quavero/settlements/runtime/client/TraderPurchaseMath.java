/*
 * Works out how many units of an offer the player can afford and whether a typed quantity may be
 * bought. maximum binary-searches for the largest quantity whose total fits the player's money,
 * with totals priced through TraderQuoteRules.buy and an optional discount. canBuy checks a
 * quantity against that maximum and against int range. inputAllowed and quantity validate and
 * parse the quantity text field. The overloads without a discount pass 0.
 */
package de.quavero.settlements.runtime.client;

import de.quavero.settlements.runtime.economy.TraderQuoteRules;

/** Pure purchase-range mathematics for the quantity controls. */
final class TraderPurchaseMath {
    private TraderPurchaseMath() {
    }

    static int maximum(int unitPrice, int offerRemaining, int playerMoney, int maximumQuantity) {
        return maximum(unitPrice, offerRemaining, playerMoney, maximumQuantity, 0);
    }

    static int maximum(int unitPrice, int offerRemaining, int playerMoney,
                       int maximumQuantity, int discount) {
        // A discount outside 0..2500 makes nothing affordable.
        if (discount < 0 || discount > 2500) {
            return 0;
        }
        if (unitPrice <= 0 || offerRemaining <= 0 || playerMoney <= 0 || maximumQuantity <= 0) {
            return 0;
        }
        int low = 0;
        // The search is bounded by 64, the requested maximum and the remaining stock. It relies on
        // the total not decreasing as quantity grows.
        int high = Math.min(64, Math.min(maximumQuantity, offerRemaining));
        while (low < high) {
            // Rounding up keeps candidate above low, so low = candidate always makes progress. For
            // example, low 0 and high 5 give candidate 3.
            int candidate = low + (high - low + 1) / 2;
            if (total(unitPrice, candidate, discount) <= playerMoney) {
                low = candidate;
            } else {
                high = candidate - 1;
            }
        }
        return low;
    }

    static boolean inputAllowed(String candidate) {
        // Allowing at most three digits keeps parseInt far from overflow. An empty string passes
        // this check, which is why quantity tests emptiness separately.
        return candidate.length() <= 3 && candidate.chars().allMatch(c -> c >= '0' && c <= '9');
    }

    static int quantity(String text) {
        return !text.isEmpty() && inputAllowed(text) ? Integer.parseInt(text) : 0;
    }

    static long total(int unitPrice, int quantity) {
        return total(unitPrice, quantity, 0);
    }

    static long total(int unitPrice, int quantity, int discount) {
        if (discount < 0 || discount > 2500) {
            // Long.MAX_VALUE makes any comparison against the player's money fail.
            return Long.MAX_VALUE;
        }
        if (unitPrice <= 0 || quantity <= 0) {
            return 0L;
        }
        try {
            return TraderQuoteRules.buy(unitPrice, quantity, discount);
        } catch (IllegalArgumentException overflow) {
            return Long.MAX_VALUE;
        }
    }

    static boolean canBuy(int unitPrice, int offerRemaining, int playerMoney,
                          int maximumQuantity, int quantity) {
        return canBuy(unitPrice, offerRemaining, playerMoney, maximumQuantity, quantity, 0);
    }

    static boolean canBuy(int unitPrice, int offerRemaining, int playerMoney,
                          int maximumQuantity, int quantity, int discount) {
        // The last check also requires the total to fit in an int.
        return quantity > 0
                && quantity <= maximum(unitPrice, offerRemaining, playerMoney, maximumQuantity, discount)
                && total(unitPrice, quantity, discount) <= Integer.MAX_VALUE;
    }
}
