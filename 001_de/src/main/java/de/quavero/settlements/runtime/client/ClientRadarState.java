/*
 * Holds the latest radar snapshot from the network handler and draws a stack of HUD strips at the
 * top right. render picks the target from the store's current view: with the mission bridge
 * registered it uses the view's own target, otherwise a trader-only target built from the
 * snapshot. The target strip appears only when a target exists, and each strip below starts where
 * the previous one ended. reset clears the store.
 */
package de.quavero.settlements.runtime.client;

import de.calsator.neofab.neoforge.network.handling.IPayloadContext;
import de.morau.dtccore.client.ui.DtcUiPalette;
import de.quavero.settlements.runtime.network.RadarSnapshotPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Client side of the trader radar: keeps the newest radar snapshot and draws the radar dock in the
 * top-right corner, with the trail and recovery strips stacked below it.
 */
public final class ClientRadarState {
    /**
     * Dark panel colour with alpha 200 out of 255, so the world shows faintly through it.
     */
    static final int PANEL_DEEP = DtcUiPalette.withAlpha(0xFF0D0C0B, 200);
    private static final int WIDTH = 128;
    private static final int HEIGHT = 24;
    private static final int MARGIN = 4;
    /**
     * Static, so one snapshot store is shared by every caller on the client.
     */
    private static final RadarSnapshotStore STORE = new RadarSnapshotStore();
    /**
     * Until the mission bridge is registered, the radar points at the trader only and ignores
     * mission targets.
     */
    private static volatile boolean missionBridge;

    private ClientRadarState() {
    }

    public static void registerMissionBridge() {
        missionBridge = true;
    }

    public static void handle(RadarSnapshotPayload payload, IPayloadContext context) {
        STORE.accept(payload);
    }

    public static void reset() {
        STORE.clear();
    }

    public static void render(GuiGraphicsExtractor graphics) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a player there is no position or dimension to measure from, so nothing is drawn.
        if (minecraft.player == null) return;
        // Example: a GUI 480 wide puts the dock's left edge at 480 - 128 - 4 = 348.
        int left = graphics.guiWidth() - WIDTH - MARGIN;
        int top = MARGIN;
        RadarSnapshotStore.View view = STORE.currentView();
        RadarPresentationModel.Target target = view == null ? null
                : missionBridge ? view.target() : RadarPresentationModel.traderOnly(view.snapshot());
        if (target != null) {
            drawTarget(graphics, minecraft, target, left, top);
            // Only a drawn target pushes the strips below it down by 24.
            top += HEIGHT;
        }
        // The trail layer returns the height it used, which shifts the recovery layer down.
        top += TrailRadarLayer.draw(graphics, minecraft, left, top, WIDTH);
        RecoveryRadarLayer.draw(graphics, minecraft, left, top, WIDTH);
    }

    private static void drawTarget(GuiGraphicsExtractor graphics, Minecraft minecraft,
            RadarPresentationModel.Target target, int left, int top) {
        // The fill and outline stop one pixel short of HEIGHT, leaving a gap before the next
        // strip.
        graphics.fill(left, top, left + WIDTH, top + HEIGHT - 1, PANEL_DEEP);
        graphics.outline(left, top, WIDTH, HEIGHT - 1, TraderUiTheme.PANEL_BORDER);
        boolean mission = target.state() == RadarPresentationModel.State.MISSION_RALLY
                || target.state() == RadarPresentationModel.State.MISSION_OBJECTIVE;
        DtcPixelIcons.Icon icon = mission
                ? MissionObjectivePresentation.icon(target.missionType(), target.objectiveTargetKind())
                : DtcPixelIcons.Icon.TRADER;
        DtcPixelIcons.drawDetailed(graphics, icon, left + 3, top + 3, 1, TraderUiTheme.TEXT);
        String dimension = minecraft.player.level().dimension().identifier().toString();
        String distance;
        // Distance and compass marker are computed only in the target's dimension; elsewhere the
        // strip shows a dimension icon and "--".
        if (dimension.equals(target.dimension())) {
            // The 0.5 aims at the block's centre. Example: target x 10 with the player at x 7.5
            // gives dx 3.
            double dx = target.x() + 0.5D - minecraft.player.getX();
            double dz = target.z() + 0.5D - minecraft.player.getZ();
            distance = Math.round(Math.sqrt(dx * dx + dz * dz)) + "m";
            double relative = CompassMath.relativeDegrees(minecraft.player.getX(), minecraft.player.getZ(),
                    minecraft.player.getYRot(), target.x() + 0.5D, target.z() + 0.5D);
            int center = left + WIDTH / 2;
            // WIDTH / 2 - 6 = 58 is the half width passed to compassOffset for placing the marker
            // around the centre.
            int marker = center + CompassMath.compassOffset(relative, WIDTH / 2 - 6);
            graphics.fill(marker - 1, top + 15, marker + 2, top + 21, TraderUiTheme.GOOD);
        } else {
            distance = "--";
            DtcPixelIcons.draw(graphics, DtcPixelIcons.Icon.DIMENSION, left + WIDTH / 2 - 3, top + 14, 1,
                    TraderUiTheme.MUTED);
        }
        // The label is right-aligned three pixels from the edge; "120m" is 4 * 4 - 1 = 15 pixels
        // wide.
        int labelWidth = DtcTinyFont.width(distance);
        DtcTinyFont.draw(graphics, distance, left + WIDTH - labelWidth - 3, top + 4, TraderUiTheme.TEXT);
        // A blank name falls back to the target key, which can itself be null, hence the
        // empty-string guard below.
        String name = target.name() == null || target.name().isBlank() ? target.targetKey() : target.name();
        // The name starts at left + 13, after the icon; the room left is 128 - 20 - labelWidth -
        // 6, for example 87 beside a 15-pixel label.
        name = fit(minecraft.font, name == null ? "" : name, WIDTH - 20 - labelWidth - 6);
        graphics.text(minecraft.font, Component.literal(name), left + 13, top + 3, TraderUiTheme.TEXT, false);
    }

    /** Shortens the text to the width, ending it with "..." when it had to be cut. */
    static String fit(Font font, String value, int width) {
        // If the width is smaller than the ellipsis, max keeps the cut at 0 and only "..."
        // remains.
        if (font.width(value) <= width) return value;
        String ellipsis = "...";
        return font.plainSubstrByWidth(value, Math.max(0, width - font.width(ellipsis))) + ellipsis;
    }
}
