/*
 * Draws fixed 7 by 7 bitmap icons as one fill per set pixel, scaled by an integer factor. Each
 * enum constant holds its pattern as row strings. draw walks them row by row, while the centred
 * and detailed variants only shift the origin or add a second pass. The detailed form draws its
 * shadow first so the coloured pass covers it.
 */
package de.quavero.settlements.runtime.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Small pixel icons drawn with fills, so the HUD and screens need no texture. Each icon is a 7 by 7
 * grid; '1' marks a pixel. The detailed form adds a one-pixel dark shadow below and right of every
 * pixel, which keeps the icon readable on light panels.
 */
final class DtcPixelIcons {
    /**
     * An ARGB colour: black, mostly opaque.
     */
    private static final int SHADOW = 0xC0000000;

    /**
     * width() reads only the first row, so every row must be as long as it; all icons here have
     * seven rows of seven.
     */
    enum Icon {
        ALL("1110111", "1010101", "1110111", "0000000", "1110111", "1010101", "1110111"),
        ARMOR("1100011", "1111111", "1111111", "0111110", "0111110", "0111110", "0011100"),
        BUY("0001000", "0001000", "0001000", "1001001", "0101010", "0011100", "0001000"),
        DIMENSION("0011100", "0100010", "1001001", "1010101", "1001001", "0100010", "0011100"),
        DRINK("0011100", "0001000", "0011100", "0100010", "0111110", "0111110", "0011100"),
        FOOD("0011100", "0111110", "1111111", "1111111", "0111110", "0001000", "0001000"),
        FURNITURE("1000000", "1000000", "1000000", "1111111", "1000001", "1000001", "1000001"),
        JOBS("0111110", "0100010", "0111110", "0100010", "0111110", "0100010", "0111110"),
        LEFT("0001000", "0011000", "0111111", "1111111", "0111111", "0011000", "0001000"),
        MEDICINE("0011100", "0011100", "1111111", "1111111", "1111111", "0011100", "0011100"),
        MONEY("0011100", "0111110", "1101000", "0111110", "0001011", "0111110", "0011100"),
        OBJECTIVE("0011100", "0100010", "1001001", "1011101", "1001001", "0100010", "0011100"),
        PINE("0001000", "0011100", "0111110", "0011100", "0111110", "1111111", "0001000"),
        RADIATION("1100011", "1110111", "0101010", "0011100", "0000000", "0011100", "0011100"),
        RIGHT("0001000", "0001100", "1111110", "1111111", "1111110", "0001100", "0001000"),
        ROUTE("1100000", "1100000", "0100000", "0111110", "0000010", "0000011", "0000011"),
        SEARCH("0111000", "1000100", "1000100", "1000100", "0111100", "0000110", "0000011"),
        SELL("0001000", "0011100", "0101010", "1001001", "0001000", "0001000", "0001000"),
        SKULL("0111110", "1111111", "1001001", "1111111", "0110110", "0111110", "0101010"),
        SMOKE("0010010", "0100100", "0010010", "0100100", "0000000", "0111110", "1111111"),
        SNOWFLAKE("1001001", "0101010", "0011100", "1111111", "0011100", "0101010", "1001001"),
        STOCK("1111111", "1000001", "1111111", "1000001", "1111111", "1000001", "1111111"),
        SUN("1001001", "0111110", "1111111", "1111111", "1111111", "0111110", "1001001"),
        TIER("0001000", "0011100", "1111111", "0111110", "0011100", "0110110", "1000001"),
        TOOL("1110000", "1111000", "0111000", "0001100", "0000110", "0000011", "0000001"),
        TRADER("0011100", "0011100", "0001000", "0111110", "1011101", "0010100", "0110110"),
        WEAPON("0000011", "0000111", "0001110", "0011100", "1111000", "0110000", "1010000");

        /**
         * Rows run top to bottom and characters left to right.
         */
        private final String[] rows;

        Icon(String... rows) {
            this.rows = rows;
        }

        int width() {
            return rows[0].length();
        }

        int height() {
            return rows.length;
        }
    }

    private DtcPixelIcons() {
    }

    /** Draws the icon with its top-left corner at x, y; each pixel is scale by scale. */
    static void draw(GuiGraphicsExtractor graphics, Icon icon, int x, int y, int scale, int color) {
        // Any character other than '1' leaves its cell empty. Example: at scale 2 each pixel is a
        // 2 by 2 fill, so a 7 by 7 icon covers 14 by 14.
        for (int row = 0; row < icon.rows.length; row++) {
            String line = icon.rows[row];
            for (int column = 0; column < line.length(); column++) {
                if (line.charAt(column) == '1') {
                    int left = x + column * scale;
                    int top = y + row * scale;
                    graphics.fill(left, top, left + scale, top + scale, color);
                }
            }
        }
    }

    static void drawCentered(GuiGraphicsExtractor graphics, Icon icon, int centerX, int centerY, int scale, int color) {
        // Integer division rounds the half size down. Width 7 at scale 1 shifts by 3 and covers
        // centerX - 3 to centerX + 3; at scale 2 it shifts by 7 and covers centerX - 7 to centerX
        // + 6.
        draw(graphics, icon, centerX - icon.width() * scale / 2, centerY - icon.height() * scale / 2, scale, color);
    }

    static void drawDetailed(GuiGraphicsExtractor graphics, Icon icon, int x, int y, int scale, int color) {
        // The shadow is offset by one pixel at every scale and the coloured pass overdraws most of
        // it, so at larger scales only a one-pixel rim shows on the lower and right edges.
        draw(graphics, icon, x + 1, y + 1, scale, SHADOW);
        draw(graphics, icon, x, y, scale, color);
    }

    static void drawCenteredDetailed(GuiGraphicsExtractor graphics, Icon icon, int centerX, int centerY, int scale,
            int color) {
        // Centres the coloured icon; the shadow extends one pixel beyond it to the right and
        // below.
        drawDetailed(graphics, icon, centerX - icon.width() * scale / 2, centerY - icon.height() * scale / 2, scale,
                color);
    }
}
