/*
 * Shows a timed row of skull icons on a dark plate near the top of the HUD when the server sends a
 * tier. handle records the tier and the start time, and render works out each frame from the
 * elapsed time whether to draw and how opaque. The plate fades in over 150 ms, holds until 3.4 s,
 * then fades out until 4 s. Tiers 1 to 6 draw that many skulls; the first five are red and a sixth
 * is orange. reset and the unset start time both hide the display.
 */
package de.quavero.settlements.runtime.client;

import de.calsator.neofab.neoforge.network.handling.IPayloadContext;
import de.morau.dtccore.client.ui.DtcUiPalette;
import de.quavero.settlements.runtime.network.PoiTierHudPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class ClientPoiTierHudState {
	static final long FADE_IN_MILLIS = 150L;
	static final long HOLD_END_MILLIS = 3_400L;
	static final long TOTAL_MILLIS = 4_000L;
	static final int MAX_RED_SKULLS = 5;
	static final int RED = 0xFFE03C3C;
	static final int ORANGE = 0xFFFF8C1A;
	static final int SHADOW = 0xFF120404;
	static final int PLATE = DtcUiPalette.withAlpha(0xFF0D0C0B, 192);
	static final int PLATE_BORDER = 0xFF6C675C;
	static final int SCALE = 3;
	static final int ICON = 24;
	static final int SPACING = 6;
	static final int PLATE_PADDING = 4;
	static final int PLATE_Y = 58;
	static final int PLATE_HEIGHT = 32;

	/**
	 * Long.MIN_VALUE marks "never started". elapsedMillis turns it into Long.MAX_VALUE, so the
	 * display counts as expired.
	 */
	private static volatile int tier; private static volatile long startedAtMillis = Long.MIN_VALUE;
	private ClientPoiTierHudState() {}
	public static void handle(PoiTierHudPayload payload, IPayloadContext context) { tier = payload.tier(); startedAtMillis = System.currentTimeMillis(); }
	public static void reset() { tier = 0; startedAtMillis = Long.MIN_VALUE; }

	public static void render(GuiGraphicsExtractor graphics) {
		if (Minecraft.getInstance().player == null) return;
		long elapsed = elapsedMillis();
		// Tiers outside 1 to 6 and times outside the 4-second window draw nothing.
		if (tier < 1 || tier > 6 || elapsed < 0 || elapsed >= TOTAL_MILLIS) return;
		float alpha = alpha(elapsed); int skulls = skullCount(tier); int strip = stripWidth(skulls);
		// The plate is centered on the strip. For tier 3 the strip is 3 * 24 + 2 * 6 = 84 pixels
		// and the plate is 92.
		int plateX = (graphics.guiWidth() - strip) / 2 - PLATE_PADDING;
		int plateW = strip + PLATE_PADDING * 2;
		graphics.fill(plateX - 1, PLATE_Y - 1, plateX + plateW + 1, PLATE_Y + PLATE_HEIGHT + 1, withAlpha(PLATE_BORDER, alpha));
		graphics.fill(plateX, PLATE_Y, plateX + plateW, PLATE_Y + PLATE_HEIGHT, withAlpha(PLATE, alpha));
		int x = plateX + PLATE_PADDING;
		// Centers the icons vertically: 58 + (32 - 24) / 2 = 62.
		int y = PLATE_Y + (PLATE_HEIGHT - ICON) / 2;
		for (int i = 0; i < skulls; i++) {
			int sx = x + i * (ICON + SPACING);
			// The shadow is drawn first, one pixel down and right, so the coloured skull covers
			// it.
			DtcPixelIcons.draw(graphics, DtcPixelIcons.Icon.SKULL, sx + 1, y + 1, SCALE, withAlpha(SHADOW, alpha));
			DtcPixelIcons.draw(graphics, DtcPixelIcons.Icon.SKULL, sx, y, SCALE, withAlpha(skullColor(i), alpha));
		}
	}
	static int stripWidth(int skulls) { return skulls * ICON + (skulls - 1) * SPACING; }
	static boolean visible() { long elapsed = elapsedMillis(); return tier >= 1 && tier <= 6 && elapsed >= 0 && elapsed < TOTAL_MILLIS; }
	/**
	 * Returns an extra vertical offset of 40 while the banner is visible, and 0 otherwise.
	 */
	static int jadeExtraOffset() { return visible() ? 40 : 0; }
	/**
	 * Piecewise opacity. At 75 ms it is 75 / 150 = 0.5; from 150 ms through 3400 ms it is 1; at
	 * 3700 ms it is (4000 - 3700) / 600 = 0.5.
	 */
	static float alpha(long elapsedMillis) {
		if (elapsedMillis <= 0) return 0f;
		if (elapsedMillis < FADE_IN_MILLIS) return elapsedMillis / (float) FADE_IN_MILLIS;
		if (elapsedMillis <= HOLD_END_MILLIS) return 1f;
		if (elapsedMillis >= TOTAL_MILLIS) return 0f;
		return (TOTAL_MILLIS - elapsedMillis) / (float) (TOTAL_MILLIS - HOLD_END_MILLIS);
	}
	static int skullCount(int tier) { if (tier < 1 || tier > 6) throw new IllegalArgumentException("tier"); return tier; }
	/**
	 * Indices 0 to 4 are red and only index 5, which a tier of 6 reaches, is orange.
	 */
	static int skullColor(int index) { if (index < 0 || index >= 6) throw new IllegalArgumentException("skull index"); return index < MAX_RED_SKULLS ? RED : ORANGE; }
	private static long elapsedMillis() { return startedAtMillis == Long.MIN_VALUE ? Long.MAX_VALUE : System.currentTimeMillis() - startedAtMillis; }
	/**
	 * Replaces the alpha byte with the rounded, clamped opacity; 0.5 gives round(127.5) = 128.
	 */
	private static int withAlpha(int color, float alpha) { int a = Math.max(0, Math.min(255, Math.round(alpha * 255f))); return (a << 24) | (color & 0x00FFFFFF); }
}
