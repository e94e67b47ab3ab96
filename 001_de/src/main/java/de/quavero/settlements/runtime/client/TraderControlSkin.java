/*
 * Paints the chamfered, gradient-filled plate behind trader screen tabs and buttons, plus its
 * accent marks. draw picks colours by precedence (disabled, then selected, then hovered, then the
 * role's own gradient) and corner cuts by role. drawAngledPlate then fills the plate row by row,
 * using lerpArgb and channel for the vertical blend. A material layer, one state mark, and the
 * highlight and shadow lines follow in that order, so later fills cover earlier ones.
 */
package de.quavero.settlements.runtime.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

final class TraderControlSkin {
    private static final int BORDER = 0xFF716C64;
    private static final int BORDER_HOVERED = 0xFF968E7E;
    private static final int BORDER_SELECTED = 0xFFD4CAB6;
    private static final int BORDER_DISABLED = 0xFF4A4741;
    private static final int NORMAL_TOP = 0xFF2B2926;
    private static final int NORMAL_BOTTOM = 0xFF131210;
    private static final int TAB_TOP = 0xFF34322E;
    private static final int TAB_BOTTOM = 0xFF161513;
    private static final int FILTER_TOP = 0xFF242320;
    private static final int FILTER_BOTTOM = 0xFF100F0E;
    private static final int ACTION_TOP = 0xFF34322E;
    private static final int ACTION_BOTTOM = 0xFF1E1D1B;
    private static final int PRIMARY_TOP = 0xFF423F3A;
    private static final int PRIMARY_BOTTOM = 0xFF242320;
    private static final int PROGRESSION_TOP = 0xFF242320;
    private static final int PROGRESSION_BOTTOM = 0xFF100F0E;
    private static final int HOVER_TOP = 0xFF423F3A;
    private static final int HOVER_BOTTOM = 0xFF2B2926;
    private static final int SELECTED_TOP = 0xFF4A4741;
    private static final int SELECTED_BOTTOM = 0xFF2F2D2A;
    private static final int DANGER_TOP = 0xFF4D2E27;
    private static final int DANGER_BOTTOM = 0xFF2A1D19;
    private static final int DISABLED_TOP = 0xFF1E1D1B;
    private static final int DISABLED_BOTTOM = 0xFF0D0C0B;
    private static final int EDGE_LIGHT = 0x80716C64;
    private static final int EDGE_SHADOW = 0xD00D0C0B;
    private static final int SIGNAL = 0xFF968E7E;
    private static final int SIGNAL_BRIGHT = 0xFFD4CAB6;
    private static final int DANGER_SIGNAL = 0xFFBA5442;

    private TraderControlSkin() {
    }

    /**
     * Sets the idle gradient and both corner cuts; hover, selection and disabled state replace the
     * gradient but never the cuts.
     */
    enum Role {
        TRADE_TAB,
        PROGRESSION_TAB,
        FILTER,
        PRIMARY_ACTION,
        ACTION,
        PAGER,
        DANGER
    }

    static void draw(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            int width,
            int height,
            Role role,
            boolean hovered,
            boolean selected,
            boolean enabled) {
        // The cuts and inset marks below need some room, so any control narrower or shorter than 7
        // pixels draws nothing.
        if (width < 7 || height < 7) {
            return;
        }
        int border = !enabled ? BORDER_DISABLED
                : selected ? BORDER_SELECTED
                : hovered ? BORDER_HOVERED
                : BORDER;
        int top;
        int bottom;
        if (!enabled) {
            top = DISABLED_TOP;
            bottom = DISABLED_BOTTOM;
        } else if (selected) {
            top = SELECTED_TOP;
            bottom = SELECTED_BOTTOM;
        } else if (hovered) {
            top = HOVER_TOP;
            bottom = HOVER_BOTTOM;
        } else {
            top = switch (role) {
                case TRADE_TAB -> TAB_TOP;
                case PROGRESSION_TAB -> PROGRESSION_TOP;
                case FILTER -> FILTER_TOP;
                case PRIMARY_ACTION -> PRIMARY_TOP;
                case ACTION -> ACTION_TOP;
                case PAGER -> NORMAL_TOP;
                case DANGER -> DANGER_TOP;
            };
            bottom = switch (role) {
                case TRADE_TAB -> TAB_BOTTOM;
                case PROGRESSION_TAB -> PROGRESSION_BOTTOM;
                case FILTER -> FILTER_BOTTOM;
                case PRIMARY_ACTION -> PRIMARY_BOTTOM;
                case ACTION -> ACTION_BOTTOM;
                case PAGER -> NORMAL_BOTTOM;
                case DANGER -> DANGER_BOTTOM;
            };
        }
        // Each cut shrinks by one pixel per row away from the top and bottom edges, giving
        // diagonal corners. PAGER scales with height: height 9 gives min(6, 4) = 4, and height 20
        // gives 6.
        int leftCut = switch (role) {
            case TRADE_TAB -> 2;
            case PROGRESSION_TAB -> 5;
            case FILTER -> 4;
            case PRIMARY_ACTION -> 2;
            case ACTION -> 4;
            case PAGER -> Math.min(6, height / 2);
            case DANGER -> 2;
        };
        int rightCut = switch (role) {
            case TRADE_TAB -> 5;
            case PROGRESSION_TAB -> 2;
            case FILTER -> 4;
            case PRIMARY_ACTION -> 7;
            case ACTION -> 2;
            case PAGER -> Math.min(6, height / 2);
            case DANGER -> 5;
        };
        drawAngledPlate(graphics, x, y, width, height, leftCut, rightCut, border, top, bottom);
        // Every role except FILTER and PAGER gets a material layer. Its alpha drops to 44 while
        // hovered or selected, so the state gradient shows through, and it is 78 for
        // PRIMARY_ACTION.
        if (role != Role.FILTER && role != Role.PAGER) {
            int materialAlpha = selected ? 44 : hovered ? 44
                    : role == Role.PRIMARY_ACTION ? 78 : 58;
            TraderUiTheme.drawMaterialSurface(graphics, x + 5, y + 3, width - leftCut - rightCut - 8,
                    height - 6, materialAlpha);
        }
        int signal = role == Role.DANGER ? DANGER_SIGNAL
                : selected ? SIGNAL_BRIGHT : SIGNAL;
        // Only one mark is drawn. Selected gets a 2-pixel bottom bar, even when disabled.
        // Otherwise hovered and enabled gets a 2-pixel left stripe, and otherwise enabled action
        // roles get a 1-pixel underline.
        if (selected) {
            graphics.fill(x + 4, y + height - 3, x + width - 4, y + height - 1, signal);
        } else if (hovered && enabled) {
            graphics.fill(x + 3, y + 3, x + 5, y + height - 3, signal);
        } else if ((role == Role.ACTION || role == Role.PRIMARY_ACTION) && enabled) {
            graphics.fill(x + 3, y + height - 2, x + width - 3, y + height - 1, 0x80968E7E);
        }
        if (enabled) {
            graphics.fill(x + 4, y + 2, x + width - 4, y + 3, EDGE_LIGHT);
        }
        // The shadow row height-2 is also the lower row of the selected bar and the row of the
        // action underline, so it is laid over both.
        graphics.fill(x + 4, y + height - 2, x + width - 4, y + height - 1, EDGE_SHADOW);
    }

    /**
     * Each row first gets a full-width border fill. Except for the first row, the last row and
     * rows at most 2 pixels wide, an interior fill then goes one pixel in from each end, leaving a
     * 1-pixel outline that follows the cut corners.
     */
    private static void drawAngledPlate(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            int width,
            int height,
            int leftCut,
            int rightCut,
            int border,
            int top,
            int bottom) {
        final int denominator = Math.max(1, height - 1);
        for (int row = 0; row < height; row++) {
            // Insets mirror top and bottom: leftCut 4 at height 20 gives 4, 3, 2, 1 on rows 0 to
            // 3, then 0 on rows 4 to 15, then 1 to 4 on rows 16 to 19.
            final int edgeDistance = Math.min(row, height - 1 - row);
            final int leftInset = Math.max(0, leftCut - edgeDistance);
            final int rightInset = Math.max(0, rightCut - edgeDistance);
            final int rowLeft = x + leftInset;
            final int rowRight = x + width - rightInset;
            // Rows where the two cuts meet or cross are skipped. For PRIMARY_ACTION at width 7,
            // row 0 has insets 2 and 7, so rowRight lies left of rowLeft.
            if (rowRight <= rowLeft) {
                continue;
            }
            graphics.fill(rowLeft, y + row, rowRight, y + row + 1, border);
            if (row > 0 && row + 1 < height && rowRight - rowLeft > 2) {
                graphics.fill(rowLeft + 1, y + row, rowRight - 1, y + row + 1,
                        lerpArgb(top, bottom, row, denominator));
            }
        }
    }

    /**
     * Blends each 8-bit channel separately with truncating integer math. Results stay within
     * 0..255 while numerator is in 0..denominator; for example, 43 to 19 at 6 of 12 gives 43 +
     * (-24 * 6) / 12 = 31.
     */
    private static int lerpArgb(int from, int to, int numerator, int denominator) {
        final int a = channel(from, 24) + (channel(to, 24) - channel(from, 24)) * numerator / denominator;
        final int r = channel(from, 16) + (channel(to, 16) - channel(from, 16)) * numerator / denominator;
        final int g = channel(from, 8) + (channel(to, 8) - channel(from, 8)) * numerator / denominator;
        final int b = channel(from, 0) + (channel(to, 0) - channel(from, 0)) * numerator / denominator;
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Returns the byte at the given bit offset (24, 16, 8 or 0) as 0..255.
     */
    private static int channel(int color, int shift) {
        return (color >>> shift) & 0xFF;
    }
}
