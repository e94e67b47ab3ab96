/*
 * Sizes and places the trader and vending windows on screen. forScreen first tries the 680x380
 * trader design through create. When that scale falls below 0.85, it switches to a compact layout
 * that shrinks the design size to the screen and scales only what remains. create derives the
 * scale, centred viewport offsets and column sizes. Layout carries those values and derives column
 * x positions and catalogue width.
 */
package de.quavero.settlements.runtime.client;

/**
 * Trader layout including the scale that fits the 680x380 window on
 * compact displays.
 */
final class TraderScreenLayout {
    static final int TRADER_WIDTH = 680;
    static final int TRADER_HEIGHT = 380;
    static final int VENDING_WIDTH = 420;
    static final int VENDING_HEIGHT = 300;
    private static final int VIEWPORT_MARGIN = 4;

    private TraderScreenLayout() {
    }

    static Layout forScreen(int screenWidth, int screenHeight) {
        Layout normal = create(screenWidth, screenHeight, TRADER_WIDTH, TRADER_HEIGHT);
        if (normal.scale() >= 0.85F) {
            return normal;
        }
        // Each compact dimension leaves a 4 px margin per side within floors of 260x172. For
        // example, a 400x240 screen fails the normal path (scale about 0.52) and gets 392x232 at
        // scale 1.
        int width = Math.min(TRADER_WIDTH, Math.max(260, screenWidth - 8));
        int height = Math.min(TRADER_HEIGHT, Math.max(172, screenHeight - 8));
        // The scale drops below 1 only when the screen is smaller than those floors.
        float scale = Math.min(1F,
                Math.min((float) Math.max(1, screenWidth - 8) / width,
                        (float) Math.max(1, screenHeight - 8) / height));
        // The compact layout puts the body at y 48 with height - 71 and the detail column at width
        // - 12, and always marks itself scaled.
        return new Layout(width, height, 48, height - 71, 0, width - 16, width - 12,
                true, scale, Math.max(0, (screenWidth - Math.round(width * scale)) / 2),
                Math.max(0, (screenHeight - Math.round(height * scale)) / 2), true);
    }

    static Layout forVendingScreen(int screenWidth, int screenHeight) {
        return create(screenWidth, screenHeight, VENDING_WIDTH, VENDING_HEIGHT);
    }

    private static Layout create(int screenWidth, int screenHeight, int designWidth, int designHeight) {
        boolean premium = designWidth == TRADER_WIDTH && designHeight == TRADER_HEIGHT;
        // The trader design targets 88% by 86% of the screen and may grow up to 1.10. For example,
        // 1920x1080 gives ratios near 2.48 and 2.44, capped to 1.10. Other designs fill the screen
        // minus 4 px margins and never exceed 1.
        float availableWidth = premium
                ? Math.max(1, screenWidth) * 0.88F
                : Math.max(1, screenWidth - VIEWPORT_MARGIN * 2);
        float availableHeight = premium
                ? Math.max(1, screenHeight) * 0.86F
                : Math.max(1, screenHeight - VIEWPORT_MARGIN * 2);
        float scale = Math.min(premium ? 1.10F : 1F,
                Math.min(availableWidth / designWidth, availableHeight / designHeight));
        int renderedWidth = Math.max(1, Math.round(designWidth * scale));
        int renderedHeight = Math.max(1, Math.round(designHeight * scale));
        int viewportX = Math.max(0, (screenWidth - renderedWidth) / 2);
        int viewportY = Math.max(0, (screenHeight - renderedHeight) / 2);
        // The trader detail column is 232 px wide. Other designs use max(148, width / 3), so the
        // 420-wide vending design gets 148, a body height of 300 - 40 - 18 - 5 = 237 and a centre
        // width of 254.
        int detail = designHeight == TRADER_HEIGHT ? 232 : Math.max(148, designWidth / 3);
        int body = designHeight == TRADER_HEIGHT ? 74 : 40;
        int status = 18;
        int bodyHeight = designHeight - body - status - 5;
        int center = designWidth - 8 - 10 - detail;
        return new Layout(designWidth, designHeight, body, bodyHeight, 0,
                center, detail, false, scale, viewportX, viewportY,
                premium
                        ? Math.abs(scale - 1F) > 0.001F || viewportX != 0 || viewportY != 0
                        : scale < 0.999F);
    }

    record Layout(int width, int height, int bodyY, int bodyHeight,
                  int sideWidth, int centerWidth, int detailWidth,
                  boolean compact, float scale,
                  int viewportLeft, int viewportTop, boolean scaled) {
        int centerX() {
            return 8;
        }

        int detailX() {
            // Compact layouts pin the detail panel at x 5. Otherwise it is right-aligned 6 px from
            // the edge.
            return compact ? 5 : width - detailWidth - 6;
        }

        int catalogWidth() {
            return compact ? width - 16 : detailX() - centerX() - 6;
        }
    }
}
