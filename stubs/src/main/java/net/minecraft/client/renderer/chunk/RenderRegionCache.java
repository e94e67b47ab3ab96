// Stand-in for the game's class (see README: stubs/): makes the section views chunk meshes are built from.
package net.minecraft.client.renderer.chunk;

import net.minecraft.client.multiplayer.ClientLevel;

public class RenderRegionCache {
    public RenderSectionRegion createRegion(ClientLevel level, long sectionNode) {
        // The section node is ignored here, unlike the game, which copies the blocks around that
        // section.
        return new RenderSectionRegion(level);
    }
}
