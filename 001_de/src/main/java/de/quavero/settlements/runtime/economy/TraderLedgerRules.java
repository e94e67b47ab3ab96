/*
 * Integer ledger rules for stock quotas, pending balances and tier progress. Invalid input throws,
 * except in nextWithinQuota, which signals rejection with -1. Tiers run 1 to 6, and each needs
 * tier times ten progress.
 */
package de.quavero.settlements.runtime.economy;

/** Pure economy ledger transitions. */
final class TraderLedgerRules {
    private TraderLedgerRules() {
    }

    static int remaining(int sold, int quota) {
        if (quota < 0 || sold < 0) {
            throw new IllegalArgumentException("negative quota state");
        }
        // Overselling clamps to 0 instead of going negative.
        return sold >= quota ? 0 : quota - sold;
    }

    /** Returns the next absolute sold count when the order still satisfies the stored quota, else -1. */
    static int nextWithinQuota(int currentSold, int quantity, int quota) {
        if (currentSold < 0 || quantity <= 0 || quota < 0) {
            return -1;
        }
        // The sum is taken in long so a huge order cannot wrap around and pass the quota check.
        long next = (long) currentSold + quantity;
        return next <= quota ? (int) next : -1;
    }

    static int subtractKnown(int known, int quantity) {
        if (known < 0 || quantity < 0 || quantity > known) {
            throw new IllegalArgumentException("quantity exceeds known ledger balance");
        }
        return known - quantity;
    }

    static int addPending(int pending, int amount) {
        if (pending < 0 || amount < 0) {
            throw new IllegalArgumentException("negative pending balance");
        }
        // addExact throws ArithmeticException instead of wrapping on overflow.
        return Math.addExact(pending, amount);
    }

    static int requiredProgress(int tier) {
        if (tier < 1 || tier > 6) {
            throw new IllegalArgumentException("tier must be 1..6");
        }
        return tier * 10;
    }

    /** Adds progress without losing an overflow larger than one target tier. */
    static TierProgress addTierProgress(int currentTier, int currentProgress, int progress) {
        // Called only to reject a tier outside 1..6.
        requiredProgress(currentTier);
        if (currentProgress < 0 || progress <= 0) {
            throw new IllegalArgumentException("invalid tier progress");
        }
        int tier = currentTier;
        long total = (long) currentProgress + progress;
        // Carries any overflow across several tiers. Tier 1 with 5 progress plus 30 gives 35, then
        // 25 at tier 2, then 5 at tier 3, which stops because tier 3 needs 30.
        while (tier < 6 && total >= requiredProgress(tier)) {
            total -= requiredProgress(tier);
            tier++;
        }
        // At tier 6 progress is capped at 60 and never advances further.
        if (tier == 6) {
            total = Math.min(total, requiredProgress(6));
        }
        return new TierProgress(tier, Math.toIntExact(total));
    }

    record TierProgress(int tier, int progress) {
    }
}
