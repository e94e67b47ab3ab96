/*
 * Fixes the stock period at seven game days and maps a day number to its zero-based epoch.
 */
package de.quavero.settlements.runtime.economy;

/** Restock rhythm of trader stock and mission boards, counted in game days. */
public final class TraderStockCadence {
    private static final long DAYS_PER_PERIOD = 7L;

    private TraderStockCadence() {
    }

    public static long daysPerPeriod() {
        return DAYS_PER_PERIOD;
    }

    /**
     * The mission board turns over with the stock period, so a site warmed for the stock epoch is
     * the one its offer names. Day 1 is the first day: days 1-7 give epoch 0 and day 8 gives epoch
     * 1. Days before the first count as day 1.
     */
    public static long missionBoardEpoch(long day) {
        // Example: day 0 is raised to 1 and gives epoch 0; day 15 gives (15 - 1) / 7 = 2.
        return Math.floorDiv(Math.max(1L, day) - 1L, DAYS_PER_PERIOD);
    }
}
