// Stand-in for the game's class (see README: stubs/): blends new terrain into old chunks (nothing to blend here).
package net.minecraft.world.level.levelgen.blending;

import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Its carving mask filter does nothing here, unlike the game's.
 */
public class Blender {
    private static final Blender EMPTY = new Blender();

    protected Blender() {
    }

    public static Blender empty() {
        return EMPTY;
    }

    /** No old chunks exist, so no carving filter is added. */
    public static void addAroundOldChunksCarvingMaskFilter(WorldGenLevel level, ChunkAccess chunk) {
    }
}
