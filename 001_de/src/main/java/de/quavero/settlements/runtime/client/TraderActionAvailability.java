/*
 * Decides on the client whether a trader buy or sell can go ahead. It returns the first failing
 * Reason, with an amount for the message: the allowed maximum for a bad quantity, the available
 * stock, or the money shortfall. The six-argument buy calls the full form with profile 0.
 */
package de.quavero.settlements.runtime.client;

final class TraderActionAvailability {
    private TraderActionAvailability() {
    }

    enum Reason {
        AVAILABLE,
        SELECT_ITEM,
        INVALID_QUANTITY,
        UNAVAILABLE,
        STOCK,
        MONEY
    }

    record Result(Reason reason, int amount) {
        boolean allowed() {
            return reason == Reason.AVAILABLE;
        }
    }

    static Result buy(
            boolean hasSelection,
            int explicitUnitQuote,
            int inferredAvailable,
            int money,
            int maximumUnitQuantity,
            int quantity) {
        return buy(
                hasSelection,
                explicitUnitQuote,
                inferredAvailable,
                money,
                maximumUnitQuantity,
                quantity,
                0);
    }

    static Result buy(
            boolean hasSelection,
            int explicitUnitQuote,
            int inferredAvailable,
            int money,
            int maximumUnitQuantity,
            int quantity,
            int profile) {
        // Checks run in a fixed order, so a profile outside 0..2500 is rejected first, and a buy
        // with no selection reports SELECT_ITEM even when stock is also short.
        if (profile < 0 || profile > 2500) {
            return new Result(Reason.UNAVAILABLE, 0);
        }
        if (!hasSelection) {
            return new Result(Reason.SELECT_ITEM, 0);
        }
        if (explicitUnitQuote <= 0) {
            return new Result(Reason.UNAVAILABLE, 0);
        }
        // A total above Integer.MAX_VALUE counts as an invalid quantity, which keeps the shortfall
        // cast to int in range; negative money counts as 0, so a total of 150 with 100 money gives
        // MONEY with amount 50.
        if (quantity <= 0
                || quantity > maximumUnitQuantity
                || TraderPurchaseMath
                .total(explicitUnitQuote, quantity, profile) > Integer.MAX_VALUE) {
            return new Result(Reason.INVALID_QUANTITY, maximumUnitQuantity);
        }
        if (inferredAvailable < quantity) {
            return new Result(Reason.STOCK, Math.max(0, inferredAvailable));
        }
        int clampedMoney = Math.max(0, money);
        long total = TraderPurchaseMath.total(explicitUnitQuote, quantity, profile);
        long shortfall = total - clampedMoney;
        if (shortfall > 0L) {
            return new Result(Reason.MONEY, (int) shortfall);
        }
        return new Result(Reason.AVAILABLE, 0);
    }

    /**
     * Unlike buy, sell checks stock before the quote and uses neither money nor profile; quantity
     * 5 with 3 available gives STOCK with amount 3.
     */
    static Result sell(
            boolean hasSelection,
            int explicitUnitQuote,
            int inferredAvailable,
            int quantity,
            int maximumUnitQuantity) {
        if (!hasSelection) {
            return new Result(Reason.SELECT_ITEM, 0);
        }
        if (quantity <= 0 || quantity > maximumUnitQuantity) {
            return new Result(Reason.INVALID_QUANTITY, maximumUnitQuantity);
        }
        if (inferredAvailable < quantity) {
            return new Result(Reason.STOCK, Math.max(0, inferredAvailable));
        }
        if (explicitUnitQuote <= 0) {
            return new Result(Reason.UNAVAILABLE, 0);
        }
        return new Result(Reason.AVAILABLE, 0);
    }
}
