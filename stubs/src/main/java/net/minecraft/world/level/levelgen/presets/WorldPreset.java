// Stand-in for the game's class (see README: stubs/): a named set of dimensions offered when creating a world.
package net.minecraft.world.level.levelgen.presets;

import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.LevelStem;

public class WorldPreset {
    private final Map<ResourceKey<LevelStem>, LevelStem> dimensions;

    public WorldPreset(Map<ResourceKey<LevelStem>, LevelStem> dimensions) {
        this.dimensions = Map.copyOf(dimensions);
    }

    public java.util.Optional<LevelStem> overworld() {
        return java.util.Optional.ofNullable(dimensions.get(LevelStem.OVERWORLD));
    }
}
