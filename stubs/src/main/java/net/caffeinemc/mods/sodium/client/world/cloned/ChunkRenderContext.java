// Stand-in for the Sodium renderer (see README: stubs/): the 3×3×3 cloned sections around the
// section being meshed.
package net.caffeinemc.mods.sodium.client.world.cloned;

import net.minecraft.core.SectionPos;

public class ChunkRenderContext {
    private final SectionPos origin;
    private final ClonedChunkSection[] sections;

    public ChunkRenderContext(SectionPos origin, ClonedChunkSection[] sections) {
        this.origin = origin;
        this.sections = sections.clone();
    }

    public SectionPos getOrigin() {
        return origin;
    }

    public ClonedChunkSection[] getSections() {
        return sections;
    }
}
