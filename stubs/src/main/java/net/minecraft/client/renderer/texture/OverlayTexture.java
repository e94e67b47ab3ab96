// Stand-in for the game's class (see README: stubs/): the packed overlay value of a model drawn without hurt or
// white flash.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {
    }
}
