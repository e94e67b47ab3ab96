// Stand-in for the Sodium renderer (see README: stubs/): the biomes of a render region, answered
// from the level the slice was filled from.
package net.caffeinemc.mods.sodium.client.world.biome;

import net.minecraft.core.Holder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

public final class LevelBiomeSlice {
    private Level level;

    public void update(Level level) {
        this.level = level;
    }

    /** Biome at block coordinates; quarter-block resolution as in the game. */
    public Holder<Biome> getBiome(int blockX, int blockY, int blockZ) {
        if (level == null) {
            throw new IllegalStateException("biome slice is not filled");
        }
        return level.getNoiseBiome(blockX >> 2, blockY >> 2, blockZ >> 2);
    }
}
