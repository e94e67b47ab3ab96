// Stand-in for the game's class (see README: stubs/): the level as the client sees it. Sections marked for a
// redraw are remembered (as packed section positions) until a renderer takes them.
package net.minecraft.client.multiplayer;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level implements BlockAndTintGetter {
    private final Set<Long> dirtySections = new LinkedHashSet<>();

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension, registryAccess, true);
    }

    @Override
    public void setSectionDirtyWithNeighbors(int sectionX, int sectionY, int sectionZ) {
        for (int dx = -1; dx <= 1; dx++) for (int dy = -1; dy <= 1; dy++) for (int dz = -1; dz <= 1; dz++) {
            dirtySections.add(SectionPos.asLong(sectionX + dx, sectionY + dy, sectionZ + dz));
        }
    }
}
