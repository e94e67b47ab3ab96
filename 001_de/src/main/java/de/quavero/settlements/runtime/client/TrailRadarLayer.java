/*
 * Draws the trail strip inside the radar dock from the TrailRadarApi view and returns the height
 * it used, so the caller can stack later content below it. It draws nothing and returns 0 when
 * there is no player, the phase is HIDDEN, or the view belongs to another dimension. Other
 * non-tracking phases show a one-line status. Tracking places a mark per marker along a compass
 * line by bearing relative to the player's facing and names the nearest marker.
 */
package de.quavero.settlements.runtime.client;

import de.morau.dtccore.api.TrailRadarApi;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Compact trail strip inside the normal radar dock. */
final class TrailRadarLayer {
    static final int COLOR = TraderUiTheme.GOOD;
    private static final String[] PAW = {
            "010010", "111111", "010010", "001100", "011110", "111111", "011110"
    };

    private TrailRadarLayer() {
    }

    static int draw(GuiGraphicsExtractor graphics, Minecraft mc, int left, int top, int width) {
        TrailRadarApi.View view = TrailRadarApi.view();
        if (mc.player == null || view.phase() == TrailRadarApi.Phase.HIDDEN
                || !view.dimension().equals(mc.player.level().dimension().identifier().toString())) {
            return 0;
        }
        boolean tracking = view.phase() == TrailRadarApi.Phase.TRACKING;
        // The strip is 23 px while tracking (mark row plus label) and 13 px otherwise. The box is
        // drawn one pixel shorter than the returned height, leaving a gap below.
        int height = tracking ? 23 : 13;
        graphics.fill(left, top, left + width, top + height - 1, ClientRadarState.PANEL_DEEP);
        graphics.outline(left, top, width, height - 1, TraderUiTheme.PANEL_BORDER);
        if (!tracking) {
            Component status = view.phase() == TrailRadarApi.Phase.SEARCHING
                    ? Component.translatable("radar.b7_settlements.trail.searching",
                    (view.remainingTicks() + 19) / 20)
                    : Component.translatable("radar.b7_settlements.trail.none");
            label(graphics, mc, status.getString(), left + 4, top + 3, width - 8);
            return height;
        }
        int cx = left + width / 2;
        // The radius keeps marks 8 px from each side. Each mark's offset uses radius - 3 and is
        // shifted 3 px left of its compass position.
        int radius = width / 2 - 8;
        double nearest = Double.POSITIVE_INFINITY;
        TrailRadarApi.Marker closest = null;
        for (TrailRadarApi.Marker marker : view.markers()) {
            double dx = marker.x() - mc.player.getX();
            double dz = marker.z() - mc.player.getZ();
            // The distance is horizontal only, because the y coordinate is ignored.
            double distance = Math.sqrt(dx * dx + dz * dz);
            double relative = CompassMath.relativeDegrees(mc.player.getX(), mc.player.getZ(),
                    mc.player.getYRot(), marker.x(), marker.z());
            paw(graphics, cx + CompassMath.compassOffset(relative, radius - 3) - 3, top + 2);
            if (distance < nearest) {
                nearest = distance;
                closest = marker;
            }
        }
        if (closest != null) {
            // Replacing ':' with '.' turns a species id into an entity translation key. For
            // example, "minecraft:wolf" becomes "entity.minecraft.wolf".
            String name = Component.translatable("entity." + closest.species().replace(':', '.')).getString();
            String line = Component.translatable("radar.b7_settlements.trail.nearest",
                    name, Math.round(nearest)).getString();
            label(graphics, mc, line, left + 4, top + 13, width - 8);
        }
        return height;
    }

    private static void paw(GuiGraphicsExtractor graphics, int left, int top) {
        // Fills one pixel for each '1' character, reading the rows top to bottom in COLOR.
        for (int row = 0; row < PAW.length; row++) {
            for (int column = 0; column < PAW[row].length(); column++) {
                if (PAW[row].charAt(column) == '1') {
                    graphics.fill(left + column, top + row, left + column + 1,
                            top + row + 1, COLOR);
                }
            }
        }
    }

    private static void label(GuiGraphicsExtractor graphics, Minecraft mc, String value,
                              int x, int y, int width) {
        // Text is fitted to width / 0.65 because it is then drawn at 65% scale. The push and pop
        // keep the translation and scaling from leaking into later drawing.
        value = ClientRadarState.fit(mc.font, value, (int) (width / 0.65F));
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(0.65F, 0.65F);
        graphics.text(mc.font, Component.literal(value), 0, 0, COLOR, false);
        graphics.pose().popMatrix();
    }
}
