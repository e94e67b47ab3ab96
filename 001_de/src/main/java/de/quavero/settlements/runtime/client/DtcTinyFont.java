/*
 * Draws short strings from a built-in 3 by 5 bitmap glyph table, one fill per set pixel, and
 * measures them with the same fixed advance. Each character takes four pixels, and the last drops
 * its trailing spacing, so width and draw agree. Only digits, m, k, '-', '.' and ':' have glyphs.
 */
package de.quavero.settlements.runtime.client;

import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * A 3 by 5 pixel font for short HUD labels such as distances. Unknown characters draw as a blank
 * of the same width. Letters are drawn in lower case.
 */
final class DtcTinyFont {
    private static final int GLYPH_WIDTH = 3;
    private static final int SPACING = 1;
    /**
     * Immutable map keyed by lower-case character; each glyph is five rows of three cells.
     */
    private static final Map<Character, String[]> GLYPHS = Map.ofEntries(
            Map.entry('0', new String[] {"111", "101", "101", "101", "111"}),
            Map.entry('1', new String[] {"010", "110", "010", "010", "111"}),
            Map.entry('2', new String[] {"111", "001", "111", "100", "111"}),
            Map.entry('3', new String[] {"111", "001", "111", "001", "111"}),
            Map.entry('4', new String[] {"101", "101", "111", "001", "001"}),
            Map.entry('5', new String[] {"111", "100", "111", "001", "111"}),
            Map.entry('6', new String[] {"111", "100", "111", "101", "111"}),
            Map.entry('7', new String[] {"111", "001", "010", "010", "010"}),
            Map.entry('8', new String[] {"111", "101", "111", "101", "111"}),
            Map.entry('9', new String[] {"111", "101", "111", "001", "111"}),
            Map.entry('m', new String[] {"000", "000", "111", "111", "101"}),
            Map.entry('k', new String[] {"100", "101", "110", "101", "101"}),
            Map.entry('-', new String[] {"000", "000", "111", "000", "000"}),
            Map.entry('.', new String[] {"000", "000", "000", "000", "010"}),
            Map.entry(':', new String[] {"000", "010", "000", "010", "000"}));

    private DtcTinyFont() {
    }

    static int width(String text) {
        // Example: "12m" is 3 * 4 - 1 = 11 pixels wide; the empty string gives 0 rather than -1.
        return text.isEmpty() ? 0 : text.length() * (GLYPH_WIDTH + SPACING) - SPACING;
    }

    static void draw(GuiGraphicsExtractor graphics, String text, int x, int y, int color) {
        // Lower-casing with the root locale lets 'M' and 'K' find their glyphs whatever the user's
        // locale.
        String lower = text.toLowerCase(Locale.ROOT);
        for (int index = 0; index < lower.length(); index++) {
            String[] glyph = GLYPHS.get(lower.charAt(index));
            // The position is computed before the missing-glyph check, so unknown characters still
            // advance by four pixels.
            int left = x + index * (GLYPH_WIDTH + SPACING);
            if (glyph == null) continue;
            for (int row = 0; row < glyph.length; row++) {
                for (int column = 0; column < GLYPH_WIDTH; column++) {
                    // Each set cell becomes a single-pixel fill at (left + column, y + row).
                    if (glyph[row].charAt(column) == '1') {
                        graphics.fill(left + column, y + row, left + column + 1, y + row + 1, color);
                    }
                }
            }
        }
    }
}
