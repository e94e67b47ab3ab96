/*
 * Holds the ARGB colour constants and draw routines shared by the trader screens. Each routine
 * layers a base gradient, an optional texture overlay from drawMaterialSurface, inset gradients,
 * outlines and one-pixel edge lines. Inner layers are drawn only when the box is large enough to
 * hold them, and boxes with zero or negative size are skipped. drawMaterialSurface samples a
 * position-dependent patch of the weathered-steel texture and does nothing when
 * TraderFrontendAssets reports that texture as unavailable.
 */
package de.quavero.settlements.runtime.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;

/** Shared high-contrast palette for every custom trader renderer. */
final class TraderUiTheme {
    static final int SURFACE_TOP = 0xfc1e1d1b;
    static final int SURFACE_BOTTOM = 0xfc100f0e;
    static final int HEADER_TOP = 0xff34322e;
    static final int HEADER_BOTTOM = 0xff1e1d1b;
    static final int PANEL_TOP = 0xf0242320;
    static final int PANEL_BOTTOM = 0xf0131210;
    static final int PANEL_ALT_TOP = 0xf02b2926;
    static final int PANEL_ALT_BOTTOM = 0xf0161513;
    static final int SLOT_TOP = 0xff242320;
    static final int SLOT_BOTTOM = 0xff100f0e;
    static final int SLOT_DISABLED_TOP = 0xff161513;
    static final int SLOT_DISABLED_BOTTOM = 0xff0d0c0b;
    static final int OUTER_BORDER = 0xff0d0c0b;
    static final int BORDER = 0xff716c64;
    static final int PANEL_BORDER = 0xff6c675c;
    static final int SLOT_BORDER = 0xff716c64;
    static final int DISABLED_BORDER = 0xff4a4741;
    static final int FOCUS = 0xff968e7e;
    static final int FOCUS_BRIGHT = 0xffd4cab6;
    static final int TEXT = 0xffe8e2d6;
    static final int MUTED = 0xffa49e93;
    static final int DIM = 0xff716c64;
    static final int GOOD = 0xff8da870;
    static final int BAD = 0xffba5442;
    private static final int EDGE_LIGHT = 0x80968e7e;
    private static final int EDGE_SHADOW = 0xd00d0c0b;
    private static final int ACCENT_DARK = 0xff4a4741;
    private static final int ACCENT_SOFT = 0x80968e7e;

    private TraderUiTheme() {
    }

    /**
     * Paint order matters: gradient, texture, darker inset, then outlines last, so the borders
     * stay on top of every fill.
     */
    static void drawSurface(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        if (!drawable(width, height)) {
            return;
        }
        graphics.fillGradient(x, y, x + width, y + height, SURFACE_TOP, SURFACE_BOTTOM);
        drawMaterialSurface(graphics, x + 1, y + 1, width - 2, height - 2, 96);
        // The darker inset needs more than 28 px each way, because it is inset by 14 px on every
        // side.
        if (width > 28 && height > 28) {
            graphics.fillGradient(x + 14, y + 14, x + width - 14, y + height - 14,
                    0xb8161513, 0xd20d0c0b);
        }
        graphics.outline(x, y, width, height, OUTER_BORDER);
        // The inner border and light and shadow lines need more than 4 px, otherwise their inset
        // boxes would be empty or inverted.
        if (width > 4 && height > 4) {
            graphics.outline(x + 1, y + 1, width - 2, height - 2, BORDER);
            graphics.fill(x + 2, y + 2, x + width - 2, y + 3, EDGE_LIGHT);
            graphics.fill(x + 2, y + height - 3, x + width - 2, y + height - 2, EDGE_SHADOW);
        }
    }

    static void drawHeader(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        if (!drawable(width, height)) {
            return;
        }
        // The header uses the same layering as drawSurface, with a heavier texture alpha of 118
        // and a dark accent line two pixels tall along the bottom.
        graphics.fillGradient(x, y, x + width, y + height, HEADER_TOP, HEADER_BOTTOM);
        drawMaterialSurface(graphics, x + 1, y + 1, width - 2, height - 2, 118);
        graphics.fillGradient(x + 3, y + 3, x + width - 3, y + height - 3, 0xa82b2926, 0xc4161513);
        graphics.outline(x, y, width, height, PANEL_BORDER);
        if (width > 4 && height > 4) {
            graphics.fill(x + 1, y + 1, x + width - 1, y + 2, EDGE_LIGHT);
            graphics.fill(x + 1, y + height - 3, x + width - 1, y + height - 1, ACCENT_DARK);
        }
    }

    static void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        drawPanel(graphics, x, y, width, height, false);
    }

    /**
     * accent selects the alternate gradient pairs and a stronger texture alpha, 70 instead of 52.
     */
    static void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean accent) {
        if (!drawable(width, height)) {
            return;
        }
        graphics.fillGradient(x, y, x + width, y + height,
                accent ? PANEL_ALT_TOP : PANEL_TOP,
                accent ? PANEL_ALT_BOTTOM : PANEL_BOTTOM);
        drawMaterialSurface(graphics, x + 1, y + 1, width - 2, height - 2, accent ? 70 : 52);
        if (width > 20 && height > 20) {
            graphics.fillGradient(x + 4, y + 4, x + width - 4, y + height - 4,
                    accent ? 0xaa242320 : 0xb71e1d1b, accent ? 0xcf131210 : 0xd0100f0e);
        }
        graphics.outline(x, y, width, height, PANEL_BORDER);
        if (width > 4 && height > 4) {
            graphics.fill(x + 1, y + 1, x + width - 1, y + 2, EDGE_LIGHT);
            graphics.fill(x + 1, y + height - 2, x + width - 1, y + height - 1, EDGE_SHADOW);
        }
    }

    static void drawSlot(GuiGraphicsExtractor graphics, int x, int y, int width, int height,
                         boolean highlighted, boolean focused, boolean accent) {
        if (!drawable(width, height)) {
            return;
        }
        // When accent is false, the disabled colours win regardless of focus. Otherwise focused
        // beats highlighted, which beats the default. For example, accent true, focused false and
        // highlighted true give the highlighted gradient and a FOCUS border.
        int top = accent ? focused ? 0xff34322e : highlighted ? 0xff2b2926 : SLOT_TOP : SLOT_DISABLED_TOP;
        int bottom = accent ? focused ? 0xff1e1d1b : highlighted ? 0xff161513 : SLOT_BOTTOM : SLOT_DISABLED_BOTTOM;
        int border = !accent ? DISABLED_BORDER : focused || highlighted ? FOCUS : SLOT_BORDER;
        graphics.fillGradient(x, y, x + width, y + height, top, bottom);
        graphics.outline(x, y, width, height, border);
        if (width > 4 && height > 4) {
            graphics.fill(x + 1, y + 1, x + width - 1, y + 2, accent ? 0x70716c64 : 0x40423f3a);
            graphics.fill(x + 1, y + height - 2, x + width - 1, y + height - 1, EDGE_SHADOW);
        }
        // The focus ring is drawn last so it covers the slot border.
        if (focused) {
            drawFocus(graphics, x, y, width, height);
        }
    }

    /**
     * Draws a bright outer outline, plus an inner ring and a 3 px bar down the left side when the
     * box exceeds 5 px.
     */
    static void drawFocus(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        if (!drawable(width, height)) {
            return;
        }
        graphics.outline(x, y, width, height, FOCUS_BRIGHT);
        if (width > 5 && height > 5) {
            graphics.outline(x + 1, y + 1, width - 2, height - 2, FOCUS);
            graphics.fill(x + 2, y + 2, x + 5, y + height - 2, FOCUS_BRIGHT);
        }
    }

    /**
     * Draws a plate whose right edge is cut into a pointed tab. Each row is shortened by tabWidth
     * minus its distance from the nearer top or bottom edge.
     */
    static void drawMetricPlate(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean focused) {
        if (width < 12 || height < 8) {
            return;
        }
        // The tab depth is at most 7 and at most a third of the height. For example, height 12
        // gives 4.
        int tabWidth = Math.min(7, height / 3);
        int top = focused ? 0xff34322e : 0xff2b2926;
        int bottom = focused ? 0xff161513 : 0xff131210;
        int border = focused ? FOCUS : PANEL_BORDER;
        for (int row = 0; row < height; row++) {
            // With height 12 and tabWidth 4, row 0 is pulled in 4 px, row 2 is pulled in 2 px, and
            // rows 4 to 7 run full width.
            int edgeDistance = Math.min(row, height - 1 - row);
            int safeRight = x + width - Math.max(0, tabWidth - edgeDistance);
            // Each row is filled with the border colour and then overwritten one pixel in. This
            // leaves a one-pixel border on the left and along the cut edge, while the first and
            // last rows stay border only.
            graphics.fill(x, y + row, safeRight, y + row + 1, border);
            if (row > 0 && row + 1 < height && safeRight > x + 2) {
                graphics.fill(x + 1, y + row, safeRight - 1, y + row + 1,
                        lerpArgb(top, bottom, row, Math.max(1, height - 1)));
            }
        }
        drawMaterialSurface(graphics, x + 3, y + 3, width - tabWidth - 5, height - 6, focused ? 76 : 54);
        // The highlight line starts 3 px in and stops at 34 px or at the tab, whichever comes
        // first.
        graphics.fill(x + 3, y + 2, x + Math.min(width - tabWidth - 3, 34), y + 3,
                focused ? FOCUS_BRIGHT : EDGE_LIGHT);
    }

    /**
     * Draws a framed box with a textured border band, a darker inner well inset 5 px, a short
     * FOCUS tick at the top-left and a dark tick down the bottom-right.
     */
    static void drawItemShowcase(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        if (!drawable(width, height)) {
            return;
        }
        graphics.fillGradient(x, y, x + width, y + height, 0xff1e1d1b, OUTER_BORDER);
        drawMaterialSurface(graphics, x + 2, y + 2, width - 4, height - 4, 58);
        graphics.fill(x + 5, y + 5, x + width - 5, y + height - 5, 0xb80d0c0b);
        graphics.outline(x, y, width, height, SLOT_BORDER);
        graphics.fill(x + 2, y + 2, x + 12, y + 3, FOCUS);
        graphics.fill(x + width - 3, y + height - 11, x + width - 2, y + height - 2, ACCENT_DARK);
    }

    static void drawSurfaceDetail(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        if (width < 20 || height < 8) {
            return;
        }
        // Two short lines of length min(width - 8, 24), one at the top-left and one mirrored at
        // the bottom-right. Width is at least 20, so each is at least 12 px.
        graphics.fill(x + 4, y + 3, x + Math.min(width - 4, 28), y + 4, EDGE_LIGHT);
        graphics.fill(x + width - Math.min(width - 4, 28), y + height - 4,
                x + width - 4, y + height - 3, ACCENT_DARK);
    }

    static void drawModernFrame(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        if (width < 12 || height < 12) {
            return;
        }
        // Two outlines 2 px apart, with accent lines inside the gap at top and bottom.
        graphics.outline(x, y, width, height, OUTER_BORDER);
        graphics.outline(x + 2, y + 2, width - 4, height - 4, SLOT_BORDER);
        graphics.fill(x + 4, y + 2, x + width - 4, y + 3, ACCENT_DARK);
        graphics.fill(x + 4, y + height - 3, x + width - 4, y + height - 2, EDGE_SHADOW);
    }

    static void drawDivider(GuiGraphicsExtractor graphics, int x, int y, int width) {
        if (width < 2) {
            return;
        }
        graphics.fill(x, y, x + width, y + 1, PANEL_BORDER);
        graphics.fill(x, y + 1, x + width, y + 2, ACCENT_DARK);
    }

    static void drawMaterialSurface(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int alpha) {
        if (!drawable(width, height) || alpha <= 0 || !TraderFrontendAssets.hasWeatheredSteel()) {
            return;
        }
        // source is passed as both texture dimensions in the blit.
        int source = 1254;
        // The sampled region is three times the box, at least 64x48 and capped at the texture
        // size, so the texture appears scaled down.
        int sampleWidth = Math.min(source, Math.max(64, width * 3));
        int sampleHeight = Math.min(source, Math.max(48, height * 3));
        // The offset mixes x and y so neighbouring boxes show different patches. floorMod keeps
        // the start within 0..source - sample so the region stays inside the texture. For example,
        // x 10 and y 20 with sampleWidth 64 give 323.
        int sampleX = Math.floorMod(x * 7 + y * 3 + 193, source - sampleWidth + 1);
        int sampleY = Math.floorMod(y * 7 + x * 2 + 467, source - sampleHeight + 1);
        // Alpha is clamped to 255 and RGB is white, so the texture keeps its own colours and only
        // its transparency changes.
        int color = (Math.min(255, alpha) << 24) | 0xffffff;
        graphics.blit(RenderPipelines.GUI_TEXTURED, TraderFrontendAssets.WEATHERED_STEEL,
                x, y, sampleX, sampleY, width, height, sampleWidth, sampleHeight,
                source, source, color);
    }

    private static int lerpArgb(int start, int end, int step, int denominator) {
        // Each channel is interpolated linearly with integer division. Step 0 yields start and
        // step equal to denominator yields end. For example, a channel going from 0x20 to 0x10 at
        // step 1 of 2 gives 0x18.
        int alpha = channel(start, 24) + ((channel(end, 24) - channel(start, 24)) * step) / denominator;
        int red = channel(start, 16) + ((channel(end, 16) - channel(start, 16)) * step) / denominator;
        int green = channel(start, 8) + ((channel(end, 8) - channel(start, 8)) * step) / denominator;
        int blue = channel(start, 0) + ((channel(end, 0) - channel(start, 0)) * step) / denominator;
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    private static int channel(int color, int shift) {
        return (color >>> shift) & 0xff;
    }

    private static boolean drawable(int width, int height) {
        return width > 0 && height > 0;
    }
}
