/*
 * Draws a thin compass strip with a marker for each recovery point in the player's dimension, plus
 * the distance to the nearest one. Markers in other dimensions are not placed; instead a dimension
 * icon appears at the left. draw returns the height it used, 0 or 13, so callers can stack layers
 * below it.
 */
package de.quavero.settlements.runtime.client;

import de.morau.dtccore.api.RecoveryRadarApi;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Compass strip for server-published recovery markers. */
final class RecoveryRadarLayer {
	/**
	 * Pixel map of 10 rows by 9 columns. Characters 1 to 3 pick the outline, canvas and highlight
	 * colours, and any other character is left undrawn.
	 */
	static final int HEIGHT = 13; static final String[] BACKPACK = {
			"000111000", "001000100", "011333110", "122222221", "123333321",
			"122111221", "122131221", "122111221", "012222210", "001111100"};
	static final int OUTLINE = 0xFF0D0C0B, CANVAS = 0xFFD4CAB6, HIGHLIGHT = 0xFFE8E2D6;

	private RecoveryRadarLayer() {}

	static int draw(GuiGraphicsExtractor graphics, Minecraft minecraft, int x, int y, int width) {
		List<RecoveryRadarApi.Marker> markers = RecoveryRadarApi.markers();
		// Nothing is drawn without markers or a player, and returning 0 takes up no space.
		if (markers.isEmpty() || minecraft.player == null) return 0;
		graphics.fill(x, y, x + width, y + HEIGHT - 1, ClientRadarState.PANEL_DEEP);
		graphics.outline(x, y, width, HEIGHT - 1, 0xFF6C675C);
		String playerDimension = minecraft.player.level().dimension().identifier().toString();
		// 28 pixels on the right are kept free for the distance label. With a width of 100 the
		// center is at x + 36 and markers move up to 28 pixels either way.
		int center = x + (width - 28) / 2;
		int maxOffset = (width - 28) / 2 - 8;
		double nearest = Double.POSITIVE_INFINITY;
		boolean foreign = false;
		for (RecoveryRadarApi.Marker marker : markers) {
			if (!playerDimension.equals(marker.dimension())) { foreign = true; continue; }
			double rotation = CompassMath.relativeDegrees(minecraft.player.getX(), minecraft.player.getZ(),
				minecraft.player.getYRot(), marker.x() + .5, marker.z() + .5);
			// Subtracting 4 centers the 9-pixel-wide icon on its bearing. The offset range is cut
			// by 4 so icons stay inside the strip.
			int markerX = center + CompassMath.compassOffset(rotation, maxOffset - 4) - 4;
			drawIcon(graphics, markerX, y + 1);
			double dx = minecraft.player.getX() - (marker.x() + .5), dz = minecraft.player.getZ() - (marker.z() + .5);
			// Horizontal distance only, measured to the block center; height is ignored.
			nearest = Math.min(nearest, Math.sqrt(dx * dx + dz * dz));
		}
		// 12.6 blocks shows as "13m". With no marker in this dimension it shows "--".
		String distance = Double.isFinite(nearest) ? Math.round(nearest) + "m" : "--";
		// With no marker in this dimension, one icon is drawn at the center as a placeholder.
		if (!Double.isFinite(nearest)) drawIcon(graphics, center - 4, y + 1);
		if (foreign) DtcPixelIcons.draw(graphics, DtcPixelIcons.Icon.DIMENSION, x + 3, y + 2, 1, HIGHLIGHT);
		int labelWidth = DtcTinyFont.width(distance);
		DtcTinyFont.draw(graphics, distance, x + width - labelWidth - 3, y + 4, HIGHLIGHT);
		return HEIGHT;
	}

	private static void drawIcon(GuiGraphicsExtractor graphics, int left, int top) {
		for (int row = 0; row < BACKPACK.length; row++) for (int column = 0; column < BACKPACK[row].length(); column++) {
			// A color of 0 means the pixel is skipped.
			int color = switch (BACKPACK[row].charAt(column)) { case '1' -> OUTLINE; case '2' -> CANVAS; case '3' -> HIGHLIGHT; default -> 0; };
			if (color != 0) graphics.fill(left + column, top + row, left + column + 1, top + row + 1, color);
		}
	}
}
