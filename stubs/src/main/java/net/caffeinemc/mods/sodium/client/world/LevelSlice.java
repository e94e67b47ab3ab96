// Stand-in for the Sodium renderer (see README: stubs/): the level view a section is meshed from;
// copyData fills it from a render context (target of the biome mixin).
package net.caffeinemc.mods.sodium.client.world;

import net.caffeinemc.mods.sodium.client.world.biome.LevelBiomeSlice;
import net.caffeinemc.mods.sodium.client.world.cloned.ChunkRenderContext;
import net.minecraft.world.level.Level;

public class LevelSlice {
    private final Level level;
    private final LevelBiomeSlice biomeSlice = new LevelBiomeSlice();

    public LevelSlice(Level level) {
        this.level = level;
    }

    public void copyData(ChunkRenderContext context) {
        // The context is ignored in this stub; Sodium's slice copies blocks, light and biomes from
        // its cloned sections.
        biomeSlice.update(level);
    }
}
