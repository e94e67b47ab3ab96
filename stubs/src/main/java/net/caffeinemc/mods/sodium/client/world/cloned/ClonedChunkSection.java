// Stand-in for the Sodium renderer (see README: stubs/): a copy of one chunk section taken for
// meshing off the main thread.
package net.caffeinemc.mods.sodium.client.world.cloned;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

public class ClonedChunkSection {
    private final SectionPos position;

    public ClonedChunkSection(Level world, LevelChunk chunk, LevelChunkSection section, SectionPos pos) {
        // Only the position is kept in this stub; Sodium's copies the section's blocks, light and
        // biomes.
        this.position = pos;
    }

    public SectionPos getPosition() {
        return position;
    }
}
