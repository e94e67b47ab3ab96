// Stand-in for the game's class (see README: stubs/): the keys of the vanilla world presets.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class WorldPresets {
    public static final ResourceKey<WorldPreset> NORMAL = key("normal");

    private WorldPresets() {
    }

    private static ResourceKey<WorldPreset> key(String path) {
        return ResourceKey.create(Registries.WORLD_PRESET, Identifier.withDefaultNamespace(path));
    }
}
