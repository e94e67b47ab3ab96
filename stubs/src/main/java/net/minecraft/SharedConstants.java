// Stand-in for the game's class (see README: stubs/): the game version and the debug switches (all off).
package net.minecraft;

import net.minecraft.world.level.ChunkPos;

public final class SharedConstants {
    public static final boolean DEBUG_DISABLE_FLUID_GENERATION = false;
    public static final boolean DEBUG_DISABLE_SURFACE = false;
    private static final WorldVersion CURRENT = new WorldVersion.Simple("26.1", new WorldVersion.DataVersion(4671, "main"));

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }

    public static boolean debugVoidTerrain(ChunkPos pos) {
        return false;
    }
}
