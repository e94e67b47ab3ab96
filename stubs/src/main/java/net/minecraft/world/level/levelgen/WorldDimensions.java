// Stand-in for the game's record (see README: stubs/): the dimensions (level stems) of a world by key.
package net.minecraft.world.level.levelgen;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.LevelStem;

public record WorldDimensions(Map<ResourceKey<LevelStem>, LevelStem> dimensions) {
    public WorldDimensions(Registry<LevelStem> stems) {
        this(fromRegistry(stems));
    }

    private static Map<ResourceKey<LevelStem>, LevelStem> fromRegistry(Registry<LevelStem> stems) {
        Map<ResourceKey<LevelStem>, LevelStem> map = new LinkedHashMap<>();
        stems.entrySet().forEach(entry -> map.put(entry.getKey(), entry.getValue()));
        return map;
    }

    /** Adds the data pack stems this world does not define itself. */
    public Complete bake(Registry<LevelStem> datapackStems) {
        Map<ResourceKey<LevelStem>, LevelStem> all = new LinkedHashMap<>(fromRegistry(datapackStems));
        all.putAll(dimensions);
        return new Complete(all);
    }

    public record Complete(Map<ResourceKey<LevelStem>, LevelStem> dimensions) {
    }
}
