package de.quavero.settlements.runtime.economy;

/** Shared restock rhythm of trader stock and mission boards, counted in game days. */
public final class TraderStockCadence {
    private static final long DAYS_PER_PERIOD = 7L;

    private TraderStockCadence() {
    }

    public static long daysPerPeriod() {
        return DAYS_PER_PERIOD;
    }

    /**
     * Day 1 is the first day, so days 1-7 give epoch 0 and day 8 gives epoch 1. Days before the
     * first count as day 1.
     */
    public static long missionBoardEpoch(long day) {
        return Math.floorDiv(Math.max(1L, day) - 1L, DAYS_PER_PERIOD);
    }
}
