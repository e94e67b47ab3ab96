// Stand-in for the game's class (see README: stubs/): data for blending old chunks into new terrain (never present here).
package net.minecraft.world.level.levelgen.blending;

public class BlendingData {
    private BlendingData() {
    }
}
