// Stand-in for the game's class (see README: stubs/): the min Y and height that surface building works within.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class WorldGenerationContext {
    /**
     * Both arguments are ignored, unlike the game's class, which takes its min Y and height from
     * them.
     */
    public WorldGenerationContext(ChunkGenerator generator, LevelHeightAccessor level) {
    }
}
