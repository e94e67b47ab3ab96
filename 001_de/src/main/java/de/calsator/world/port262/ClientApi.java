/*
 * Static accessors that read the current screen, overlay, main render target and camera, and get
 * or set whether the GUI is hidden. Each one forwards to a field or method on the client or game
 * renderer, so call sites stay the same if those members move.
 */
package de.calsator.world.port262;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Single home for the version-specific Minecraft client accessors. */
public final class ClientApi {
    private ClientApi() {}

    public static Screen screen(Minecraft client) { return client.gui.screen(); }
    public static void setScreen(Minecraft client, Screen screen) { client.gui.setScreen(screen); }
    public static Overlay getOverlay(Minecraft client) { return client.gui.overlay(); }
    public static RenderTarget getMainRenderTarget(Minecraft client) { return client.gameRenderer.mainRenderTarget(); }
    public static Camera getMainCamera(GameRenderer renderer) { return renderer.mainCamera(); }
    /**
     * The hidden flag is read from the HUD of the global client instance returned by
     * Minecraft.getInstance().
     */
    public static boolean hideGui(Options options) { return Minecraft.getInstance().gui.hud.isHidden(); }
    public static void hideGui(Options options, boolean hidden) {
        // The HUD exposes only a toggle, so it is flipped only when its state differs; calling
        // hideGui(options, true) twice therefore hides it once and leaves it hidden.
        if (Minecraft.getInstance().gui.hud.isHidden() != hidden) Minecraft.getInstance().gui.hud.toggle();
    }

    /**
     * Returns the centre of the block cell, e.g. (1, 2, 3) becomes (1.5, 2.5, 3.5).
     */
    public static Vec3 getCenter(BlockPos pos) { return Vec3.atCenterOf(pos); }
}
