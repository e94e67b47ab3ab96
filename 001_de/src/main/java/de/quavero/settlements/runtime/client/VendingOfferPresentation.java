/*
 * Pure helpers for a paged vending offer list, with no state of their own. The page methods pick
 * which offers show, row() places a details area and a buy area for each visible row, and
 * availability() gives the first reason an offer can't be bought. Callers pass counts, widths and
 * game values on every call.
 */
package de.quavero.settlements.runtime.client;

final class VendingOfferPresentation {
    static final int PAGE_SIZE = 8;
    static final int ROW_TOP = 49;
    static final int ROW_HEIGHT = 24;
    static final int ROW_STEP = 25;
    static final int NAVIGATION_Y = 252;
    static final int ACTION_WIDTH = 104;

    private VendingOfferPresentation() {
    }

    /**
     * Ceiling division with a floor of one page, so an empty or negative count still gives one
     * page; 17 offers give (17 + 7) / 8 = 3.
     */
    static int pageCount(int offerCount) {
        return Math.max(1, (Math.max(0, offerCount) + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    static int clampPage(int page, int offerCount) {
        // Keeps the page within 0 to pageCount - 1; with 17 offers, page 5 becomes 2 and page -1
        // becomes 0.
        return Math.max(0, Math.min(page, pageCount(offerCount) - 1));
    }

    static int firstOffer(int page, int offerCount) {
        return clampPage(page, offerCount) * PAGE_SIZE;
    }

    static int endOffer(int page, int offerCount) {
        // Exclusive end index: page 2 of 17 offers starts at 16 and ends at min(17, 24) = 17.
        return Math.min(Math.max(0, offerCount), firstOffer(page, offerCount) + PAGE_SIZE);
    }

    static Row row(int visibleRow, int width) {
        // At the narrowest accepted width of 152, the details area is still 30 wide.
        if (visibleRow < 0 || visibleRow >= PAGE_SIZE || width < 152) {
            throw new IllegalArgumentException("invalid vending row geometry");
        }
        // ROW_STEP is one more than ROW_HEIGHT, leaving a one-pixel gap between rows; at width
        // 200, row 1 sits at y 74, the buy area starts at x 88 and the details area is 78 wide.
        final int y = ROW_TOP + visibleRow * ROW_STEP;
        final int left = 8;
        final int contentWidth = width - 16;
        final int actionX = left + contentWidth - ACTION_WIDTH;
        return new Row(
                new Area(left, y, actionX - left - 2, ROW_HEIGHT),
                new Area(actionX, y, ACTION_WIDTH, ROW_HEIGHT));
    }

    static Availability availability(
            boolean itemPresent,
            int remaining,
            int money,
            int price,
            long openingEpoch,
            int worldDay) {
        // The checks run in a fixed order, so a missing item or bad price wins over stale stock,
        // then empty stock, then money; only the money case sets missingMoney.
        if (!itemPresent || price <= 0) {
            return new Availability(Reason.UNAVAILABLE, 0);
        }
        // Stock is rolled every five days; an offer from another epoch is stale.
        if (worldDay > 0 && Math.floorDiv(worldDay - 1L, 5L) != openingEpoch) {
            return new Availability(Reason.STOCK_CHANGED, 0);
        }
        if (remaining <= 0) {
            return new Availability(Reason.OUT_OF_STOCK, 0);
        }
        // Long arithmetic keeps an extreme price from overflowing, and negative money counts as
        // zero; price 100 with money 30 leaves 70 missing.
        final long missing = Math.max(0L, (long) price - Math.max(0, money));
        if (missing > 0L) {
            return new Availability(Reason.INSUFFICIENT_MONEY, (int) missing);
        }
        return new Availability(Reason.AVAILABLE, 0);
    }

    enum Reason {
        AVAILABLE,
        UNAVAILABLE,
        STOCK_CHANGED,
        OUT_OF_STOCK,
        INSUFFICIENT_MONEY
    }

    record Row(Area details, Area buy) {
    }

    record Area(int x, int y, int width, int height) {
        boolean contains(double mouseX, double mouseY) {
            // The bounds are half-open, so a point on the right or bottom edge falls outside.
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }
    }

    record Availability(Reason reason, int missingMoney) {
        boolean canBuy() {
            return reason == Reason.AVAILABLE;
        }
    }
}
